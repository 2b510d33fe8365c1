/*
 * Orders Task objects either by priority then due date or by a named attribute looked up through
 * unitTree. compare delegates to compareTasks and flips the sign when sortUp is false, unless
 * compareTasks flags a blank-versus-nonblank pair, which keeps blanks last.
 */
package pe;

import java.util.Comparator;

public class TaskComparator implements Comparator {
    
    // Sort field value selecting priority, then due date ordering
    public static final String SORT_PRIORITY_EXPIRATION_DATE = "-1";
    
    // Set when the result must not be reversed (empty values always sort last)
    private boolean useFixedOrder;
    public boolean sortUp = true;
    public String sortField;
    public Unit unitTree;
    
    TaskComparator(String field,boolean sortUp,Unit unitTree) {
        this.sortField=field;
        this.sortUp=sortUp;
        this.unitTree=unitTree;
    }
    
    public int compare(Object a, Object b){
        //convert to task
        Task taska = (Task)a;
        Task taskb = (Task)b;
        // Reset on every call because compareTasks sets it only in the one-blank case, so a
        // leftover true would skip the reversal for the next pair.
        useFixedOrder=false;
        
        int compareval = compareTasks(taska,taskb);
        
        // For example, valA "" and valB "x" give 1, and that stays 1 even when sortUp is false.
        if (useFixedOrder) {
            return compareval;
        }
        if (sortUp) {
            return compareval;
        } else {
            return -compareval;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return false;
    }
    
    
    
    public int compareTasks(Task taskA, Task taskB) {
        // In this mode a priority tie puts tasks without a due date first, then later dates before
        // earlier ones, because the string comparison is negated.
        if (sortField.equals(SORT_PRIORITY_EXPIRATION_DATE)) {
			// Priority
			int compareval = taskA.priority.compareTo(taskB.priority);
			if (compareval != 0)
				return compareval;

			// Due Date
			if ("".equals(taskA.dueDate) && "".equals(taskB.dueDate)) // neither has a due date
				return 0;
			else if ("".equals(taskA.dueDate))
				return -1;
			else if ("".equals(taskB.dueDate))
				return 1;
			else return -1 * taskA.dueDate.compareTo(taskB.dueDate);
		}
		else {

			String valA = taskA.getAttributeValue(sortField, unitTree);
			String valB = taskB.getAttributeValue(sortField, unitTree);
			int compareval;
			// A missing attribute on either side counts as equal.
			if (valA == null || valB == null) {
				compareval = 0;
			} else {
				if ("".equals(valA.trim()) && !"".equals(valB.trim())) {
					useFixedOrder = true;
					compareval = 1;
				}
				else if (!"".equals(valA.trim()) && "".equals(valB.trim())) {
					useFixedOrder = true;
					compareval = -1;
				}
				else {
					// Lowercasing makes the order case-insensitive, so "apple" sorts before
					// "Banana".
					String lowerValA = valA.toLowerCase();
					String lowerValB = valB.toLowerCase();
					compareval = lowerValA.compareTo(lowerValB);
				}
			}
			return compareval;
		}         
    }
}
