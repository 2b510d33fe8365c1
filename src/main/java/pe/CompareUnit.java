/*
 * Evaluates one condition string such as "a>=b" against a task and a unit tree. isValid splits the
 * statement at the first operator it finds, resolves each side through PEUtil.evaluateTag, and
 * falls back to the raw text when that returns null. Both sides are lowercased and compared as
 * strings, or as a user against a list of unit ids. The split stores its results in fields, so
 * each call to isValid rewrites them before compare reads them.
 */
package pe;

import java.util.Vector;

public class CompareUnit {
  public final static int COMP_EQ = 0;
  public final static int COMP_NOT_EQ = 1;
  public final static int COMP_GREATER = 2;  
  public final static int COMP_LESS = 3;
  public final static int COMP_GREATER_EQ = 4;  
  public final static int COMP_LESS_EQ = 5;
  public final static int COMP_CONTAINS = 6;
  public final static int COMP_NOT_CONTAINS = 7;
  public final static int COMP_UNIT = 8;
  public final static int COMP_NOT_UNIT = 9;
    
  /**
   * Parallel to comparators: index i of this array maps to index i of that one, so both must be
   * reordered together. The two-character operators come first because "=", ">" and "<" occur
   * inside them.
   */
  private static final String[] comparatorStrings = {
    "!=", // maps to COMP_NOT_EQ
    ">=", // maps to COMP_GREATER_EQ
    "<=", // maps to COMP_LESS_EQ
    "=*", // maps to COMP_CONTAINS
    "!*", // maps to COMP_NOT_CONTAINS
    "=#", // maps to COMP_UNIT
    "!#", // maps to COMP_NOT_UNIT
    "=",  // maps to COMP_EQ
    ">",  // maps to COMP_GREATER
    "<"   // maps to COMP_LESS
    };
    
  private static final int[] comparators = {
    COMP_NOT_EQ,
    COMP_GREATER_EQ,
    COMP_LESS_EQ,
    COMP_CONTAINS,
    COMP_NOT_CONTAINS,
    COMP_UNIT,
    COMP_NOT_UNIT,
    COMP_EQ,
    COMP_GREATER,
    COMP_LESS
    };      
  
  private String leftParam="";
  private String rightParam="";  
  private int comparator=COMP_EQ;
  private Task task;
  private Unit unitTree;
  private String currentUserId;
  private String currentDate;
    
  CompareUnit(Task t, Unit unitTree, String currentUserId, String currentDate) {
    this.task=t;
    this.unitTree=unitTree;
    this.currentUserId=currentUserId;
    this.currentDate=currentDate;
  }
  
  private boolean splitUnit(String statement) {
    // The whole statement is lowercased before splitting, so both sides and any literal values are
    // compared in lowercase.
    String lower = statement.toLowerCase();
    for (int i=0;i<comparatorStrings.length;i++) {
      Vector paramValue = PEUtil.splitString(lower, comparatorStrings[i]);
      // An operator is used only when the split gives exactly two pieces; otherwise the next
      // operator is tried, and false means none matched.
      if (paramValue.size() == 2) {
        comparator=comparators[i];
        leftParam=((String)paramValue.elementAt(0)).trim();
        rightParam=((String)paramValue.elementAt(1)).trim();
        return true;
      }
    }
    return false;
  }
  
  public boolean isValid(String statement) {
    // A null or blank statement counts as a condition that holds.
    if (statement==null || "".equals(statement.trim())) {
      return true; // statement is always true                
    }    
    if (!splitUnit(statement)) return false;
    // A left side naming one of the service call parameters passes without evaluating the right
    // side.
    if (isValidServiceCallParam(leftParam)) return true; // param is always true
    String leftParamValue=PEUtil.evaluateTag(task, leftParam, unitTree, currentUserId);
    if (leftParamValue==null) leftParamValue=leftParam;
    String rightParamValue=PEUtil.evaluateTag(task, rightParam, unitTree, currentUserId);
    if (rightParamValue==null) rightParamValue=rightParam;
    leftParamValue = leftParamValue.toLowerCase();
    rightParamValue = rightParamValue.toLowerCase();
    return compare(leftParamValue, rightParamValue);
  }
  
  /**
   * Maps a keyword, matched case-insensitively, to a value from the task, the current user or the
   * unit tree; any other text comes back unchanged. change_flag_date gives "" when the current
   * user is not found in the tree.
   */
  private String evaluateConstantValue(String value) {
    if (value.equalsIgnoreCase("current_date")) {            
      return currentDate;
    } else 
    if (value.equalsIgnoreCase("current_user")) {      
      return currentUserId; 
    } else 
    if (value.equalsIgnoreCase("children_count")) {
      return PEUtil.int2String(task.getChildren().size());
    } else
    if (value.equalsIgnoreCase("children_completed_count")) {
      return PEUtil.int2String(task.getNoCompletedChildren());
    } else
    if (value.equalsIgnoreCase("children_started_count")) {
      return PEUtil.int2String(task.getNoStartedChildren());
    } else
    if (value.equalsIgnoreCase("children_uncompleted_count")) {
      return PEUtil.int2String(task.getNoUncompletedChildren());      
    } else
    if (value.equalsIgnoreCase("change_flag_date")) {      
      User currentUser = unitTree.findUser(currentUserId);
      if (currentUser == null) return "";
      return currentUser.changeFlagDate; 
    } else {          
      return value;
    }     
  }
  
  /**
   * An unknown comparator falls through the switch and yields false.
   */
  private boolean compare(String leftParamValue, String rightParamValue) {   
    switch (comparator) {
      case COMP_CONTAINS: {
        if (leftParamValue.indexOf(rightParamValue)!=-1) return true;
        return false;        
      }
      case COMP_NOT_CONTAINS: {
        if (leftParamValue.indexOf(rightParamValue)==-1) return true;
        return false;        
      }
      case COMP_UNIT: {
        return isUserMemberOfUnitList(leftParamValue, rightParamValue);
      }
      case COMP_NOT_UNIT: {
        return !isUserMemberOfUnitList(leftParamValue, rightParamValue);
      }
      case COMP_EQ: {
        return leftParamValue.equals(rightParamValue);
      }
      case COMP_NOT_EQ: {
        return !leftParamValue.equals(rightParamValue);
      }
      case COMP_GREATER: {
        // Ordering is lexicographic on strings, so "10" > "9" is false because '1' sorts before
        // '9'.
        if (leftParamValue.compareTo(rightParamValue)>0) return true;
        return false;
      }
      case COMP_GREATER_EQ: {
        if (leftParamValue.compareTo(rightParamValue)>=0) return true;
        return false;
      }
      case COMP_LESS: {
        if (leftParamValue.compareTo(rightParamValue)<0) return true;
        return false;
      }
      case COMP_LESS_EQ: {
        if (leftParamValue.compareTo(rightParamValue)<=0) return true;
        return false;
      }    
    }
    return false;
  }  
  
  /**
   * userId first has the two special assignment values replaced: the parent task's assignee, or ""
   * when there is no parent, or the task's assigner. If the result does not resolve to a unit, the
   * answer is false.
   */
  private boolean isUserMemberOfUnitList(String userId, String unitList) {        
    if (Task.ASSIGNED_TO_SAME_AS_PARENT.equals(userId)) {
      if (task.getParent()==null) {
        userId="";
      } else {
        userId=task.getParent().assignedTo;
      }
    } else
    if (Task.ASSIGNED_TO_SAME_AS_ASSIGNED_BY.equals(userId)) {
      userId=task.assignedBy;
    }    
    Unit paramUnit = unitTree.findUnit(userId);
    if (paramUnit == null) return false;    
    // unitList is split into ids by the unit tree. The answer is true at the first listed unit
    // that matches.
    Vector users = unitTree.splitUnitIdList(unitList);
    for (int i=0;i<users.size();i++) {
      String user=(String)users.elementAt(i);
      Unit u=unitTree.findUnit(user);
      // An id in the list that does not resolve is skipped, and the ids
      // after it are still looked at.
      if (u == null) continue;   
      // User, Group or Workers can be compared!
      if (paramUnit instanceof User) {      
        // A user matches a user with the same id, or a worker or group that contains that user.
        // For example, user bob against "devs,alice", where the group devs contains bob, is true
        // at devs.
        if (u instanceof User) {
          if (u.id.equals(userId)) return true;        
        } else
        if (u instanceof Worker) {
          Worker wo = (Worker)u;
          if (wo.containsUser(userId)) return true;        
        } else
        if (u instanceof Group) {
          Group g = (Group)u;
          if (g.containsUser(userId)) return true;        
        }
      } else
      if (paramUnit instanceof Worker) {
        // A worker matches a user it contains, or the same worker id. A group on the left side
        // matches nothing.
        if (u instanceof User) {
          Worker wo = (Worker)paramUnit;
          if (wo.containsUser(u.id)) return true;        
        } else
        if (u instanceof Worker) {
          if (u.id.equals(userId)) return true;        
        } else
        if (u instanceof Group) {
          // group cannot contain a worker!        
        }
      } 
      // in case paramUnit is a group we do not compare anything.
    }
    return false;
  }  
  
  /**
   * These names match case-insensitively; since isValid passes an already lowercased left side,
   * case has no effect there.
   */
  private boolean isValidServiceCallParam(String param) {
    if ("session".equalsIgnoreCase(param)) return true;
    if ("user_id".equalsIgnoreCase(param)) return true;
    if ("password".equalsIgnoreCase(param)) return true;
    if ("param1".equalsIgnoreCase(param)) return true;
    if ("param2".equalsIgnoreCase(param)) return true;
    if ("param3".equalsIgnoreCase(param)) return true;
    if ("param4".equalsIgnoreCase(param)) return true;
    if ("param5".equalsIgnoreCase(param)) return true;
    if ("param6".equalsIgnoreCase(param)) return true;
    if ("param7".equalsIgnoreCase(param)) return true;
    if ("param8".equalsIgnoreCase(param)) return true;    
    if ("stylesheet".equalsIgnoreCase(param)) return true;    
    if ("error_stylesheet".equalsIgnoreCase(param)) return true;    
    if ("guid".equalsIgnoreCase(param)) return true;        
    return false;
  }
  
}
