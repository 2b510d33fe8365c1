/*
 * Represents one node of a task tree, which may be a task, folder or template, with its stored
 * fields, a parent link and an ordered child Vector; all tree-wide work is done by recursing over
 * that structure. A tree is filled from an XMLContainer, HTTP request parameters, another Task or
 * a database ResultSet. It is written back as XML elements or SQL statements built from the
 * attribute-name arrays, whose shared index order ties the serializers, getAttributeValue,
 * setAttributeValue and the SQL column lists together. calculateTasksVisible must set each node's
 * visible flag for a user before buildXML or copyTasksVisibleRec reads it. Totals, percentages,
 * cost and earned-value figures are computed on demand by walking the subtree, and a parentless
 * root whose id is "0" keeps an id-to-task cache.
 */
package pe;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Implements Transferable so a task can be dragged or copied within the JVM under TASK_FLAVOR. The
 * SQL builders and the ResultSet reader near the end handle database persistence through the
 * attribute mapping Properties.
 */
public class Task implements Transferable, IDatabaseSerializable {
	/**
	 * Stamps createdDate and updatedDate and produces the current timestamp for filter evaluation;
	 * its zero-padded, most-significant-first layout is what lets latestChange and other string
	 * comparisons order these values correctly.
	 */
	private static SimpleDateFormat simpleDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Day-only format used for startedDate and completedDate conversions, for the completed-task
	 * visibility cutoff and for "today" in the BCWS check.
	 */
	private static SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Week label format for the extended created_week, updated_week, started_week and
	 * completed_week values, a year and a week number joined by " - ".
	 */
	private static SimpleDateFormat simpleWeek = new SimpleDateFormat("yyyy - ww");
	/**
	 * Month label format for the extended *_month_no values, built the same way as the week label
	 * but with the month number.
	 */
	private static SimpleDateFormat simpleMonthNo = new SimpleDateFormat("yyyy - MM");

	/**
	 * Separates ids in unit lists read by displayUnits and joins the flattened children status and
	 * title strings.
	 */
	public static final char FIELD_SEP = ';';
	/**
	 * Separates the entries of the attachment field; containsAttachment splits on it and needs an
	 * exact entry match.
	 */
	public static final char ATTACH_SEP = '|';

	/**
	 * Type codes stored in attributeTypes and returned by getAttributeType; any index not set in
	 * the static block keeps the default 0, which is STRING.
	 */
	public static final int STRING = 0;
	public static final int UNIT = 1;
	public static final int STATUS = 2;
	public static final int TASK_TYPE = 3;
	public static final int PRIORITY = 4;
	public static final int DATE = 5;
	public static final int TIME = 6;
	public static final int DATE_TIME = 7;
	/**
	 * Sizes the array returned by getCustomNames and bounds the field number accepted by
	 * getCustomOptions, matching the custom0 to custom29 fields.
	 */
	public static final int NO_CUSTOM_FIELDS = 30;
	/**
	 * Values compared with the "type" property of each parsed customMeta entry; among these
	 * constants only FIELD_TYPE_ENUM is tested in this class, in getCustomOptionsRec.
	 */
	public static final String FIELD_TYPE_ENUM = "enum";
	public static final String FIELD_TYPE_STRING = "string";
	public static final String FIELD_TYPE_INT = "int";
	public static final String FIELD_TYPE_FLOAT = "float";
	public static final String FIELD_TYPE_DATE = "date";
	public static final String FIELD_TYPE_TIME = "time";
	public static final String FIELD_TYPE_USER = "user";
	public static final String FIELD_TYPE_UNIT = "unit";
	public static final String FIELD_TYPE_TEXT = "text";
	public static final String FIELD_TYPE_REFERENCE = "reference";

	/**
	 * Marker values for assignedTo: with "-1" isAssignedToUser compares the parent's assignedTo
	 * instead, and with "-2" it compares this task's assignedBy.
	 */
	public static final String ASSIGNED_TO_SAME_AS_PARENT = "-1";
	public static final String ASSIGNED_TO_SAME_AS_ASSIGNED_BY = "-2";

	/**
	 * Names of the stored fields, and the order is a contract: buildExtendedXML fills its values
	 * positionally in this order, getAttributeValue and setAttributeValue walk it by index,
	 * fillColumnAndValues and createSqlSelect map SQL columns in this order, and
	 * setAttributes(ResultSet) reads column i + 3 for entry i. Adding a field means adding it at
	 * the same position in every one of these places.
	 */
	private static String[] basicAttributes = {
		"id", "title", "goal_descr", "assigned_by", "assigned_to",
		"serial", "status", "priority", "started_date", "completed_date",
		"delivery_date", "delivery_time", "due_date", "result_descr", "work_left",
		"work_done", "work_done_details", "work_left_details", "task_type", "consult",
		"visible_to", "est_started_date", "est_completed_date", "created_date", "updated_date",
		"created_by", "updated_by", "delivered_to", "delivered_to_date", "repeat_mode",
		"repeat", "repeat_every", "repeat_interval", "repeat_after", "object_type",
		"attachment", "auto_start", "is_visible_template", "custom0", "custom1", 
		"custom2", "default_subtask", "task_type_name", "baseline", "auto_start_if", 
		"auto_complete_if", "custom3", "custom4", "custom5", "custom6",
		"custom7", "custom8", "custom9", "custom10", "custom11",
		"custom12", "custom13", "custom14", "custom_meta", "timer_action",
		"timer_no", "timer_interval", "timer_after", "visible_fields", "valid_expression",
		"invalid_message", "repeat_expression", "delete_repeated_task", "on_save", "on_delivery",
		"custom15", "custom16", "custom17", "custom18", "custom19",
		"custom20", "custom21", "custom22", "custom23", "custom24",
		"custom25", "custom26", "custom27", "custom28", "custom29",
		"predecessors"
	};

	/**
	 * Begins with the same 86 names as basicAttributes in the same order and adds read-only
	 * derived values. buildExtendedXML and getAttributeValue compute those derived values, and
	 * setAttributeValue rejects them.
	 */
	private static String[] taskAttributes = {
		"id", "title", "goal_descr", "assigned_by", "assigned_to",
		"serial", "status", "priority", "started_date", "completed_date",
		"delivery_date", "delivery_time", "due_date", "result_descr", "work_left",
		"work_done", "work_done_details", "work_left_details", "task_type", "consult",
		"visible_to", "est_started_date", "est_completed_date", "created_date", "updated_date",
		"created_by", "updated_by", "delivered_to", "delivered_to_date", "repeat_mode",
		"repeat", "repeat_every", "repeat_interval", "repeat_after", "object_type",
		"attachment", "auto_start", "is_visible_template", "custom0", "custom1", 
		"custom2", "default_subtask", "task_type_name", "baseline", "auto_start_if", 
		"auto_complete_if", "custom3", "custom4", "custom5", "custom6",
		"custom7", "custom8", "custom9", "custom10", "custom11",
		"custom12", "custom13", "custom14", "custom_meta", "timer_action",
		"timer_no", "timer_interval", "timer_after", "visible_fields", "valid_expression",
		"invalid_message", "repeat_expression", "delete_repeated_task", "on_save", "on_delivery",
		"custom15", "custom16", "custom17", "custom18", "custom19",
		"custom20", "custom21", "custom22", "custom23", "custom24",
		"custom25", "custom26", "custom27", "custom28", "custom29",
		"predecessors", "assigned_by_name", "assigned_to_name", "updated_by_name", "created_by_name",
		"delivered_to_name", "total_work_left", "total_work_done", "latest_change", "task_type_text",
		"total_cost_left", "total_cost_done", "percent_completed", "total_percent_completed", "consult_name",
		"parent_title", "parent_2_title", "parent_3_title", "parent_4_title", "children_count",
		"children_completed_count", "children_started_count", "children_uncompleted_count", "created_week", "updated_week",
		"started_week", "completed_week", "created_month_no", "updated_month_no", "started_month_no",
		"completed_month_no", "first_due_date", "evm_bcws", "evm_bcwp", "evm_acwp", 
		"evm_sv", "evm_cv", "evm_cpi", "evm_spi", "evm_bac",
		"evm_etc", "evm_eac", "children_status", "children_title"
	};

	/**
	 * Parallel to taskAttributes entry by entry; getAttributeId returns the id at the index where
	 * the attribute name matched, so both arrays must stay aligned.
	 */
	private static String[] taskAttributesId = {
		"id_task_id", "id_title", "id_goal", "id_assigned_by", "id_assigned_to",
		"id_serial", "id_task_status", "id_priority", "id_started_date", "id_completed_date",
		"id_delivery_date", "id_delivery_time", "id_due_date", "id_result", "id_work_left",
		"id_work_done", "id_work_done_details", "id_work_left_details", "id_task_type", "id_consult",
		"id_visible_to", "id_est_started_date", "id_est_completed_date", "id_created_date", "id_updated_date",
		"id_created_by", "id_updated_by", "id_delivered_to", "id_delivered_to_date", "id_repeat_mode",
		"id_repeat", "id_repeat_every", "id_repeat_interval", "id_repeat_after", "id_object_type",
		"id_attachment", "id_auto_start", "id_is_visible_template", "id_custom0", "id_custom1", 
		"id_custom2", "id_default_subtask", "id_task_type_name", "id_baseline", "id_auto_start_if", 
		"id_auto_complete_if", "id_custom3", "id_custom4", "id_custom5", "id_custom6",
		"id_custom7", "id_custom8", "id_custom9", "id_custom10", "id_custom11",
		"id_custom12", "id_custom13", "id_custom14", "id_custom_meta", "id_timer_action",
		"id_timer_no", "id_timer_interval", "id_timer_after", "id_visible_fields", "id_valid_expression",
		"id_invalid_message", "id_repeat_expression", "id_delete_repeated_task", "id_on_save", "id_on_delivery",
		"id_custom15", "id_custom16", "id_custom17", "id_custom18", "id_custom19",
		"id_custom20", "id_custom21", "id_custom22", "id_custom23", "id_custom24",
		"id_custom25", "id_custom26", "id_custom27", "id_custom28", "id_custom29",
		"id_predecessors", "id_assigned_by_name", "id_assigned_to_name", "id_updated_by_name", "id_created_by_name",
		"id_delivered_to_name", "id_total_work_left", "id_total_work_done", "id_latest_change", "id_task_type_text",
		"id_total_cost_left", "id_total_cost_done", "id_percent_completed", "id_total_percent_completed", "id_consult_name",
		"id_parent_title", "id_parent_2_title", "id_parent_3_title", "id_parent_4_title", "id_children_count",
		"id_children_completed_count", "id_children_started_count", "id_children_uncompleted_count", "id_created_week", "id_updated_week",
		"id_started_week", "id_completed_week", "id_created_month_no", "id_updated_month_no", "id_started_month_no",
		"id_completed_month_no", "id_first_due_date", "id_evm_bcws", "id_evm_bcwp", "id_evm_acwp", 
		"id_evm_sv", "id_evm_cv", "id_evm_cpi", "id_evm_spi", "id_evm_bac",
		"id_evm_etc", "id_evm_eac", "id_children_status", "id_children_title"
	};

	// attribute types indexed like taskAttributes, all others are STRING
	private static int[] attributeTypes = new int[130];

	static {
		attributeTypes[3] = UNIT;		// assigned_by
		attributeTypes[4] = UNIT;		// assigned_to
		attributeTypes[6] = STATUS;		// status
		attributeTypes[7] = PRIORITY;	// priority
		attributeTypes[8] = DATE;		// started_date
		attributeTypes[9] = DATE;		// completed_date
		attributeTypes[10] = DATE;		// delivery_date
		attributeTypes[11] = TIME;		// delivery_time
		attributeTypes[12] = DATE;		// due_date
		attributeTypes[18] = TASK_TYPE;	// task_type
		attributeTypes[19] = UNIT;		// consult
		attributeTypes[20] = UNIT;		// visible_to
		attributeTypes[21] = DATE;		// est_started_date
		attributeTypes[22] = DATE;		// est_completed_date
		attributeTypes[23] = DATE_TIME;	// created_date
		attributeTypes[24] = DATE_TIME;	// updated_date
		attributeTypes[25] = UNIT;		// created_by
		attributeTypes[26] = UNIT;		// updated_by
		attributeTypes[27] = UNIT;		// delivered_to
		attributeTypes[28] = DATE;		// delivered_to_date
		attributeTypes[93] = DATE;		// latest_change
	}


	/**
	 * Flavor whose representation class is Task itself; getTransferData hands out the live task
	 * object, not a copy, so a drop target sees later changes to it.
	 */
	public static final DataFlavor TASK_FLAVOR = new DataFlavor( Task.class, "Task Information" );
	/**
	 * Returned as-is by getTransferDataFlavors, so every caller shares this one array.
	 */
	static DataFlavor[] flavors = { TASK_FLAVOR };



	/**
	 * Status codes. getChildrenStatus adds 3 to these for children that have their own subtasks,
	 * producing 3 to 5, so these values must stay below 3 to keep the two ranges apart.
	 */
	public static final int STATUS_NOT_STARTED = 0;
	public static final int STATUS_STARTED = 1;
	public static final int STATUS_COMPLETED = 2;

	/**
	 * Object kinds: isTask accepts the two non-template kinds, isTemplate the two template kinds
	 * and isFolder the two folder kinds; timeToStartOrComplete acts only on OBJECT_TYPE_TASK.
	 */
	public static final int OBJECT_TYPE_TASK = 0;
	public static final int OBJECT_TYPE_TEMPLATE_TASK = 1;
	public static final int OBJECT_TYPE_FOLDER = 2;
	public static final int OBJECT_TYPE_TEMPLATE_FOLDER = 3;

	/**
	 * Timer and repeat settings are only stored, copied and serialized as ints in this class;
	 * these constants supply the field defaults.
	 */
	public static final int TIMER_ACTION_NO_ACTION = 0;
	public static final int TIMER_ACTION_AUTO_START = 1;
	public static final int TIMER_ACTION_AUTO_COMPLETE = 2;

	public static final int TIMER_INTERVAL_DAYS = 0;
	public static final int TIMER_INTERVAL_WEEKS = 1;
	public static final int TIMER_INTERVAL_MONTHS = 2;
	public static final int TIMER_INTERVAL_YEARS = 3;

	public static final int TIMER_AFTER_CREATION = 0;
	public static final int TIMER_AFTER_DELIVERY = 1;
	public static final int TIMER_AFTER_START = 2;
	public static final int TIMER_AFTER_PARENT_CREATION = 3;
	public static final int TIMER_AFTER_PARENT_DELIVERY = 4;
	public static final int TIMER_AFTER_PARENT_START = 5;

	public static final int REPEAT_MODE_DISABLED = 0;
	public static final int REPEAT_MODE_AFTER_COMPLETION = 1;
	public static final int REPEAT_MODE_INTERVAL = 2;
	public static final int REPEAT_MODE_IF = 3;

	public static final int REPEAT_INTERVAL_DAYS = 0;
	public static final int REPEAT_INTERVAL_WEEKS = 1;
	public static final int REPEAT_INTERVAL_MONTHS = 2;
	public static final int REPEAT_INTERVAL_YEARS = 3;

	public static final int REPEAT_AFTER_CREATION = 0;
	public static final int REPEAT_AFTER_DELIVERY = 1;
	public static final int REPEAT_AFTER_START = 2;
	public static final int REPEAT_AFTER_COMPLETION = 3;

	/**
	 * Kept as "0" by Task(String) for roots; a parentless task whose id is "0" is the only node
	 * that consults findCache, and every other constructor or loader replaces this default.
	 */
	public String id = "0";

	public String title = "";
	public String goalDescr = "";
	public String assignedBy = "";
	public String assignedTo = "";
	public int serial = 0;
	/**
	 * Stored as an int flag and copied or serialized like the other settings; no logic here reads
	 * it.
	 */
	public int autoStart = 1;
	public int status = STATUS_NOT_STARTED;
	/**
	 * Kept as free text; the XML, HTTP and SQL paths all pass it through unchanged.
	 */
	public String priority = "";
	/**
	 * startedDate and completedDate are read with the day-only format in the week and month
	 * conversions, and completedDate is compared as a string against the visibility cutoff.
	 */
	public String startedDate = "";
	public String completedDate = "";
	public String deliveryDate = "";
	public String deliveryTime = "";
	public String dueDate = "";
	public String resultDescr = "";
	/**
	 * Work amounts are multiplied by the assigned unit's costPerHour in the cost and earned-value
	 * sums, so they share that rate's time unit.
	 */
	public double workLeft = 0.0;
	public double workDone = 0.0;
	/**
	 * Settings strings keyed by date; setWorkLeftDetails and increaseWorkLeftDetails parse
	 * workLeftDetails into Properties, change one date's value and write the whole string back.
	 */
	public String workDoneDetails = "";
	public String workLeftDetails = "";
	/**
	 * Holds the id of the template task that defines this task's type, resolved with findTask in
	 * updateTaskFromTemplate, isValidSubtype and the task_type_text value.
	 */
	public String taskType = "";
	public String consult = "";
	/**
	 * List of unit ids split by the unit tree; each entry may resolve to a User, Worker or Group,
	 * and any entry containing the current user makes the task visible.
	 */
	public String visibleTo = "";
	public String estStartedDate = "";
	public String estCompletedDate = "";
	public String createdDate = "";
	public String updatedDate = "";
	public String createdBy = "";
	public String updatedBy = "";
	public String deliveredTo = "";
	public String deliveredToDate = "";

	public int repeatMode = REPEAT_MODE_DISABLED;
	public int repeat = 0;
	public int repeatEvery = 1;
	public int repeatInterval = REPEAT_INTERVAL_DAYS;
	public int repeatAfter = REPEAT_AFTER_CREATION;
	public int objectType = OBJECT_TYPE_TASK;
	public String attachment = "";
	/**
	 * A value of 1 marks this node as a task-type definition; getFirstTaskType, getAllTaskTypes,
	 * findTaskType and the custom-field collectors look only at nodes with this flag.
	 */
	public int isVisibleTemplate = 0;
	public String custom0 = "";
	public String custom1 = "";
	public String custom2 = "";
	/**
	 * Semicolon list of template task ids offered as subtask types; getRecommendedSubtask returns
	 * the first id that still exists in the tree, and isValidSubtype checks membership.
	 */
	public String defaultSubtask = "";
	/**
	 * Type name matched by findTaskType, and shown for other tasks as task_type_text when their
	 * taskType points at this node.
	 */
	public String taskTypeName = "";
	/**
	 * Id of another task whose workLeft and status provide the planned figures in the earned-value
	 * sums; copyTask clears it on every copy.
	 */
	public String baseline = "";
	public String autoStartIf = "";
	public String autoCompleteIf = "";
	public String custom3 = "";
	public String custom4 = "";
	public String custom5 = "";
	public String custom6 = "";
	public String custom7 = "";
	public String custom8 = "";
	public String custom9 = "";
	public String custom10 = "";
	public String custom11 = "";
	public String custom12 = "";
	public String custom13 = "";
	public String custom14 = "";
	public String custom15 = "";
	public String custom16 = "";
	public String custom17 = "";
	public String custom18 = "";
	public String custom19 = "";
	public String custom20 = "";
	public String custom21 = "";
	public String custom22 = "";
	public String custom23 = "";
	public String custom24 = "";
	public String custom25 = "";
	public String custom26 = "";
	public String custom27 = "";
	public String custom28 = "";
	public String custom29 = "";
	/**
	 * Parsed by PEUtil.parseCustomMeta into one Properties object per custom field, position i
	 * describing custom field i with keys such as name, type and options.
	 */
	public String customMeta = "";
	public int timerAction = TIMER_ACTION_NO_ACTION;
	public int timerNo = 1;
	public int timerInterval = TIMER_INTERVAL_DAYS;
	public int timerAfter = TIMER_AFTER_CREATION;
	/**
	 * Semicolon list of field names; getCustomNamesRec and getCustomOptionsRec only use a
	 * template's custom field i when "custom" + i is a member of this list.
	 */
	public String visibleFields = "assigned_by;title;goal_descr;assigned_to;result_descr;consult;task_type;priority;status;started_date;completed_date;est_started_date;est_completed_date;due_date;work_left;work_done";
	public String validExpression = "";
	public String invalidMessage = "";
	public String repeatExpression = "";
	public int deleteRepeatedTask = 0;
	public String onSave = "";
	public String onDelivery = "";
	/**
	 * Semicolon list of task ids, extended one at a time by addPredecessor.
	 */
	public String predecessors = "";

	/**
	 * Not part of any attribute array, so these two are never serialized or loaded here; they are
	 * only searched by findTaskFromWbs and findTaskFromUID.
	 */
	public String wbs = "";
	public String UID = "";
	/**
	 * Filled from the first two columns of a database row by setAttributes(ResultSet) so a caller
	 * can place the task in its tree afterwards.
	 */
	protected String parentId = "";
	protected String childOrder = "";

	public boolean done = false;

	// these values should not be saved
	public boolean visible;

	/**
	 * Owned child list in display order; getChildren returns this same Vector, so edits made
	 * through it skip the parent link and findCache updates that addChild and removeChildTask
	 * perform.
	 */
	private Vector children;
	private Task parent = null;
	/**
	 * Maps task id to task for the whole tree; only a parentless root with id "0" fills or reads
	 * it, and lookups that miss it fall back to a full tree walk.
	 */
	private Hashtable findCache = new Hashtable();


	/**
	 * Creates a standalone task with a fresh GUID and both timestamps set to now; its id is not
	 * checked against any tree, which assumeNewId does when needed.
	 */
	Task() {
		children = new Vector();
		String date = simpleDateTime.format(new Date());
		this.createdDate = date;
		this.updatedDate = date;
		this.id = PEUtil.createGUID();
	}

	/**
	 * Used with "0" to create roots and blank copies; a parentless task with id "0" becomes the
	 * owner of findCache.
	 */
	Task(String id) {
		children = new Vector();
		String date = simpleDateTime.format(new Date());
		this.createdDate = date;
		this.updatedDate = date;
		this.id = id;
	}

	/**
	 * Parses the XML text and loads the first instance component; if there is none, the task keeps
	 * the default id "0" and no other fields change.
	 */
	Task(String xml, boolean setUpdateDate) {
		children = new Vector();
		String date = simpleDateTime.format(new Date());
		this.createdDate = date;
		this.updatedDate = date;

		XMLContainer xmlContainer = new XMLContainer();
		xmlContainer.addXMLString(xml);
		String taskPath = xmlContainer.getFirstInstanceComponent();
		if (taskPath == null)
			return;

		setAttributes(xmlContainer, taskPath, setUpdateDate);
	}

	/**
	 * Same as the XML-string constructor but reuses an already parsed container.
	 */
	Task(XMLContainer xmlContainer, boolean setUpdateDate) {
		children = new Vector();
		String date = simpleDateTime.format(new Date());
		this.createdDate = date;
		this.updatedDate = date;

		String taskPath = xmlContainer.getFirstInstanceComponent();
		if (taskPath == null)
			return;

		setAttributes(xmlContainer, taskPath, setUpdateDate);
	}

	/**
	 * Loads the element at the given path and, through setAttributes, recursively builds a Task
	 * for every nested element below it.
	 */
	Task(XMLContainer xmlContainer, String path, boolean setUpdateDate) {
		children = new Vector();
		String date = simpleDateTime.format(new Date());
		this.createdDate = date;
		this.updatedDate = date;

		setAttributes(xmlContainer, path, setUpdateDate);
	}

	/**
	 * Fills the fields from request parameters; unlike the XML paths, no children are created.
	 */
	Task(HTTPRequest request, boolean setUpdateDate) {
		children = new Vector();
		String date = simpleDateTime.format(new Date());
		this.createdDate = date;
		this.updatedDate = date;

		setFromHttpRequest(request, setUpdateDate);
	}

	/**
	 * Picks an id not used anywhere in this task's current tree; call it after the task is
	 * attached if uniqueness across the whole tree is required.
	 */
	public String assumeNewId() {
		id = getNewUniqueId(getRoot());
		return id;
	}

	public String assumeNewId(Task root) {
		id = getNewUniqueId(root);
		return id;
	}

	/**
	 * Tries up to 1000 GUIDs, each checked by a full tree walk through findTaskNoCache rather than
	 * the cache, and after that returns PEUtil.createGUID("") without checking it.
	 */
	private String getNewUniqueId(Task root) {
		for (int i = 0; i < 1000; i++) {
			String newId = PEUtil.createGUID();
			if (root.findTaskNoCache(newId) == null) {
				return newId;
			}
		}

		return PEUtil.createGUID("");
	}

	/**
	 * Loads only the first instance component of the container and ignores any others; a container
	 * without one leaves the task untouched.
	 */
	public void setAttributes(XMLContainer xmlContainer, boolean setUpdateDate) {
		String taskPath = xmlContainer.getFirstInstanceComponent();
		if (taskPath == null)
			return;

		setAttributes(xmlContainer, taskPath, setUpdateDate);
	}

	/**
	 * Each field is passed through PEUtil.getNewValue together with its current value, so the
	 * result depends on both the old value and the attribute found at path; the id check right
	 * after shows that the result for id can be null.
	 */
	public void setAttributes(XMLContainer xmlContainer, String path, boolean setUpdateDate) {
		id = PEUtil.getNewValue(id, xmlContainer.getAttribute(path + ".id"));
		// A missing id is replaced with a new GUID so every loaded task has an id for findTask and
		// the cache.
		if (id == null) {
			id = PEUtil.createGUID();
		}
		title = PEUtil.getNewValue(title, xmlContainer.getAttribute(path + ".title"));
		goalDescr = PEUtil.getNewValue(goalDescr, xmlContainer.getAttribute(path + ".goal_descr"));
		assignedBy = PEUtil.getNewValue(assignedBy, xmlContainer.getAttribute(path + ".assigned_by"));
		assignedTo = PEUtil.getNewValue(assignedTo, xmlContainer.getAttribute(path + ".assigned_to"));
		serial = PEUtil.getNewValue(serial, xmlContainer.getAttribute(path + ".serial"));
		status = PEUtil.getNewValue(status, xmlContainer.getAttribute(path + ".status"));
		priority = PEUtil.getNewValue(priority, xmlContainer.getAttribute(path + ".priority"));
		startedDate = PEUtil.getNewValue(startedDate, xmlContainer.getAttribute(path + ".started_date"));
		completedDate = PEUtil.getNewValue(completedDate, xmlContainer.getAttribute(path + ".completed_date"));
		deliveryDate = PEUtil.getNewValue(deliveryDate, xmlContainer.getAttribute(path + ".delivery_date"));
		deliveryTime = PEUtil.getNewValue(deliveryTime, xmlContainer.getAttribute(path + ".delivery_time"));
		// A second attribute name is passed alongside due_date, so either spelling in the XML can
		// supply the due date.
		dueDate = PEUtil.getNewValue(dueDate, xmlContainer.getAttribute(path + ".due_date", path + ".expiration_date"));
		resultDescr = PEUtil.getNewValue(resultDescr, xmlContainer.getAttribute(path + ".result_descr"));
		// As with the due date, work_left may also arrive under the estimated_time attribute name.
		workLeft = PEUtil.getNewValue(workLeft, xmlContainer.getAttribute(path + ".work_left", path + ".estimated_time"));
		workDone = PEUtil.getNewValue(workDone, xmlContainer.getAttribute(path + ".work_done"));
		workDoneDetails = PEUtil.getNewValue(workDoneDetails, xmlContainer.getAttribute(path + ".work_done_details"));
		workLeftDetails = PEUtil.getNewValue(workLeftDetails, xmlContainer.getAttribute(path + ".work_left_details"));
		taskType = PEUtil.getNewValue(taskType, xmlContainer.getAttribute(path + ".task_type"));
		consult = PEUtil.getNewValue(consult, xmlContainer.getAttribute(path + ".consult"));
		visibleTo = PEUtil.getNewValue(visibleTo, xmlContainer.getAttribute(path + ".visible_to"));
		estStartedDate = PEUtil.getNewValue(estStartedDate, xmlContainer.getAttribute(path + ".est_started_date"));
		estCompletedDate = PEUtil.getNewValue(estCompletedDate, xmlContainer.getAttribute(path + ".est_completed_date"));
		createdDate = PEUtil.getNewValue(createdDate, xmlContainer.getAttribute(path + ".created_date"));
		updatedDate = PEUtil.getNewValue(updatedDate, xmlContainer.getAttribute(path + ".updated_date"));
		createdBy = PEUtil.getNewValue(createdBy, xmlContainer.getAttribute(path + ".created_by"));
		updatedBy = PEUtil.getNewValue(updatedBy, xmlContainer.getAttribute(path + ".updated_by"));
		deliveredTo = PEUtil.getNewValue(deliveredTo, xmlContainer.getAttribute(path + ".delivered_to"));
		deliveredToDate = PEUtil.getNewValue(deliveredToDate, xmlContainer.getAttribute(path + ".delivered_to_date"));
		repeatMode = PEUtil.getNewValue(repeatMode, xmlContainer.getAttribute(path + ".repeat_mode"));
		repeat = PEUtil.getNewValue(repeat, xmlContainer.getAttribute(path + ".repeat"));
		repeatEvery = PEUtil.getNewValue(repeatEvery, xmlContainer.getAttribute(path + ".repeat_every"));
		repeatInterval = PEUtil.getNewValue(repeatInterval, xmlContainer.getAttribute(path + ".repeat_interval"));
		repeatAfter = PEUtil.getNewValue(repeatAfter, xmlContainer.getAttribute(path + ".repeat_after"));
		objectType = PEUtil.getNewValue(objectType, xmlContainer.getAttribute(path + ".object_type"));
		attachment = PEUtil.getNewValue(attachment, xmlContainer.getAttribute(path + ".attachment"));
		autoStart = PEUtil.getNewValue(autoStart, xmlContainer.getAttribute(path + ".auto_start"));
		isVisibleTemplate = PEUtil.getNewValue(isVisibleTemplate, xmlContainer.getAttribute(path + ".is_visible_template"));
		custom0 = PEUtil.getNewValue(custom0, xmlContainer.getAttribute(path + ".custom0"));
		custom1 = PEUtil.getNewValue(custom1, xmlContainer.getAttribute(path + ".custom1"));
		custom2 = PEUtil.getNewValue(custom2, xmlContainer.getAttribute(path + ".custom2"));
		defaultSubtask = PEUtil.getNewValue(defaultSubtask, xmlContainer.getAttribute(path + ".default_subtask"));
		taskTypeName = PEUtil.getNewValue(taskTypeName, xmlContainer.getAttribute(path + ".task_type_name"));
		baseline = PEUtil.getNewValue(baseline, xmlContainer.getAttribute(path + ".baseline"));
		autoStartIf = PEUtil.getNewValue(autoStartIf, xmlContainer.getAttribute(path + ".auto_start_if"));
		autoCompleteIf = PEUtil.getNewValue(autoCompleteIf, xmlContainer.getAttribute(path + ".auto_complete_if"));
		custom3 = PEUtil.getNewValue(custom3, xmlContainer.getAttribute(path + ".custom3"));
		custom4 = PEUtil.getNewValue(custom4, xmlContainer.getAttribute(path + ".custom4"));
		custom5 = PEUtil.getNewValue(custom5, xmlContainer.getAttribute(path + ".custom5"));
		custom6 = PEUtil.getNewValue(custom6, xmlContainer.getAttribute(path + ".custom6"));
		custom7 = PEUtil.getNewValue(custom7, xmlContainer.getAttribute(path + ".custom7"));
		custom8 = PEUtil.getNewValue(custom8, xmlContainer.getAttribute(path + ".custom8"));
		custom9 = PEUtil.getNewValue(custom9, xmlContainer.getAttribute(path + ".custom9"));
		custom10 = PEUtil.getNewValue(custom10, xmlContainer.getAttribute(path + ".custom10"));
		custom11 = PEUtil.getNewValue(custom11, xmlContainer.getAttribute(path + ".custom11"));
		custom12 = PEUtil.getNewValue(custom12, xmlContainer.getAttribute(path + ".custom12"));
		custom13 = PEUtil.getNewValue(custom13, xmlContainer.getAttribute(path + ".custom13"));
		custom14 = PEUtil.getNewValue(custom14, xmlContainer.getAttribute(path + ".custom14"));
		customMeta = PEUtil.getNewValue(customMeta, xmlContainer.getAttribute(path + ".custom_meta"));
		timerAction = PEUtil.getNewValue(timerAction, xmlContainer.getAttribute(path + ".timer_action"));
		timerNo = PEUtil.getNewValue(timerNo, xmlContainer.getAttribute(path + ".timer_no"));
		timerInterval = PEUtil.getNewValue(timerInterval, xmlContainer.getAttribute(path + ".timer_interval"));
		timerAfter = PEUtil.getNewValue(timerAfter, xmlContainer.getAttribute(path + ".timer_after"));
		visibleFields = PEUtil.getNewValue(visibleFields, xmlContainer.getAttribute(path + ".visible_fields"));
		validExpression = PEUtil.getNewValue(validExpression, xmlContainer.getAttribute(path + ".valid_expression"));
		invalidMessage = PEUtil.getNewValue(invalidMessage, xmlContainer.getAttribute(path + ".invalid_message"));
		repeatExpression = PEUtil.getNewValue(repeatExpression, xmlContainer.getAttribute(path + ".repeat_expression"));
		deleteRepeatedTask = PEUtil.getNewValue(deleteRepeatedTask, xmlContainer.getAttribute(path + ".delete_repeated_task"));
		onSave = PEUtil.getNewValue(onSave, xmlContainer.getAttribute(path + ".on_save"));
		onDelivery = PEUtil.getNewValue(onDelivery, xmlContainer.getAttribute(path + ".on_delivery"));
		custom15 = PEUtil.getNewValue(custom15, xmlContainer.getAttribute(path + ".custom15"));
		custom16 = PEUtil.getNewValue(custom16, xmlContainer.getAttribute(path + ".custom16"));
		custom17 = PEUtil.getNewValue(custom17, xmlContainer.getAttribute(path + ".custom17"));
		custom18 = PEUtil.getNewValue(custom18, xmlContainer.getAttribute(path + ".custom18"));
		custom19 = PEUtil.getNewValue(custom19, xmlContainer.getAttribute(path + ".custom19"));
		custom20 = PEUtil.getNewValue(custom20, xmlContainer.getAttribute(path + ".custom20"));
		custom21 = PEUtil.getNewValue(custom21, xmlContainer.getAttribute(path + ".custom21"));
		custom22 = PEUtil.getNewValue(custom22, xmlContainer.getAttribute(path + ".custom22"));
		custom23 = PEUtil.getNewValue(custom23, xmlContainer.getAttribute(path + ".custom23"));
		custom24 = PEUtil.getNewValue(custom24, xmlContainer.getAttribute(path + ".custom24"));
		custom25 = PEUtil.getNewValue(custom25, xmlContainer.getAttribute(path + ".custom25"));
		custom26 = PEUtil.getNewValue(custom26, xmlContainer.getAttribute(path + ".custom26"));
		custom27 = PEUtil.getNewValue(custom27, xmlContainer.getAttribute(path + ".custom27"));
		custom28 = PEUtil.getNewValue(custom28, xmlContainer.getAttribute(path + ".custom28"));
		custom29 = PEUtil.getNewValue(custom29, xmlContainer.getAttribute(path + ".custom29"));
		predecessors = PEUtil.getNewValue(predecessors, xmlContainer.getAttribute(path + ".predecessors"));

		// Applied after all fields, so it overrides any updated_date read from the XML.
		if (setUpdateDate) {
			String date = simpleDateTime.format(new Date());
			this.updatedDate = date;
		}

		// Every nested element becomes a child Task built with the same setUpdateDate flag, which
		// recurses through this method; addChild sets the parent link and registers the subtree in
		// the root cache if there is one.
		Vector ch = xmlContainer.getInstanceComponents(path);
		for (int i = 0; i < ch.size(); i++) {
			String childPath = (String) ch.elementAt(i);

			Task t = new Task(xmlContainer, childPath, setUpdateDate);
			addChild(t);
		}

	}


	/**
	 * Copies every stored field including id, but not children, parent, visible, done, wbs, UID,
	 * parentId or childOrder; callers that need a subtree copy use copyTask.
	 */
	public void setAttributes(Task t) {
		id = t.id;
		title = t.title;
		goalDescr = t.goalDescr;
		assignedBy = t.assignedBy;
		assignedTo = t.assignedTo;
		serial = t.serial;
		status = t.status;
		priority = t.priority;
		startedDate = t.startedDate;
		completedDate = t.completedDate;
		deliveryDate = t.deliveryDate;
		deliveryTime = t.deliveryTime;
		dueDate = t.dueDate;
		resultDescr = t.resultDescr;
		workLeft = t.workLeft;
		workDone = t.workDone;
		workDoneDetails = t.workDoneDetails;
		workLeftDetails = t.workLeftDetails;
		taskType = t.taskType;
		consult = t.consult;
		visibleTo = t.visibleTo;
		estStartedDate = t.estStartedDate;
		estCompletedDate = t.estCompletedDate;
		createdDate = t.createdDate;
		updatedDate = t.updatedDate;
		createdBy = t.createdBy;
		updatedBy = t.updatedBy;
		deliveredTo = t.deliveredTo;
		deliveredToDate = t.deliveredToDate;

		repeatMode = t.repeatMode;
		repeat = t.repeat;
		repeatEvery = t.repeatEvery;
		repeatInterval = t.repeatInterval;
		repeatAfter = t.repeatAfter;
		objectType = t.objectType;
		attachment = t.attachment;
		autoStart = t.autoStart;
		isVisibleTemplate = t.isVisibleTemplate;
		custom0 = t.custom0;
		custom1 = t.custom1;
		custom2 = t.custom2;
		defaultSubtask = t.defaultSubtask;
		taskTypeName = t.taskTypeName;
		baseline = t.baseline;
		autoStartIf = t.autoStartIf;
		autoCompleteIf = t.autoCompleteIf;
		custom3 = t.custom3;
		custom4 = t.custom4;
		custom5 = t.custom5;
		custom6 = t.custom6;
		custom7 = t.custom7;
		custom8 = t.custom8;
		custom9 = t.custom9;
		custom10 = t.custom10;
		custom11 = t.custom11;
		custom12 = t.custom12;
		custom13 = t.custom13;
		custom14 = t.custom14;
		custom15 = t.custom15;
		custom16 = t.custom16;
		custom17 = t.custom17;
		custom18 = t.custom18;
		custom19 = t.custom19;
		custom20 = t.custom20;
		custom21 = t.custom21;
		custom22 = t.custom22;
		custom23 = t.custom23;
		custom24 = t.custom24;
		custom25 = t.custom25;
		custom26 = t.custom26;
		custom27 = t.custom27;
		custom28 = t.custom28;
		custom29 = t.custom29;
		customMeta = t.customMeta;
		timerAction = t.timerAction;
		timerNo = t.timerNo;
		timerInterval = t.timerInterval;
		timerAfter = t.timerAfter;
		visibleFields = t.visibleFields;
		validExpression = t.validExpression;
		invalidMessage = t.invalidMessage;
		repeatExpression = t.repeatExpression;
		deleteRepeatedTask = t.deleteRepeatedTask;
		onSave = t.onSave;
		onDelivery = t.onDelivery;
		predecessors = t.predecessors;
	}


	public Task copyTask() {
		return copyTask(true, false);
	}

	public Task copyTask(boolean newId) {
		return copyTask(newId, false);
	}

	/**
	 * Deep-copies the subtree in child order. Each copy gets this task's fields, optionally a new
	 * id and with the type-definition flags removed, an empty baseline and both timestamps reset
	 * to now.
	 */
	public Task copyTask(boolean newId, boolean removeTaskTypeDefinition) {
		// The "0" id is overwritten immediately by setAttributes, so it only matters for the short
		// time before that copy.
		Task t = new Task("0");
		t.setAttributes(this);
		if (newId) {
			// At this point the copy has no parent and no children, so getRoot() is the copy
			// itself and the uniqueness check only sees it.
			t.assumeNewId();
		}
		if (removeTaskTypeDefinition) {
			t.isVisibleTemplate = 0;
			t.taskTypeName = "";
		}
		t.baseline = "";

		String date = simpleDateTime.format(new Date());
		t.createdDate = date;
		t.updatedDate = date;

		for (int i = 0; i < this.children.size(); i++) {
			Task c = (Task) this.children.elementAt(i);
			// Child copies are attached with addChild, which sets their parent; newId and
			// removeTaskTypeDefinition apply to every level.
			t.addChild(c.copyTask(newId, removeTaskTypeDefinition));
		}
		return t;
	}

	/**
	 * Appends at the end, sets the child's parent and registers the child and all its descendants
	 * in the root cache; the child is not removed from any previous parent's list.
	 */
	public boolean addChild(Task t) {
		t.parent = this;
		children.addElement(t);
		addToFindCache(t);
		return true;
	}

	/**
	 * A position past the end is clamped to append, so inserting at 10 into three children places
	 * the task at index 3; a negative position makes Vector.insertElementAt throw.
	 */
	public boolean insertChildTask(Task t, int pos) {
		t.parent = this;
		if (pos > children.size()) {
			pos = children.size();
		}
		children.insertElementAt(t, pos);
		addToFindCache(t);
		return true;
	}

	private void addTaskToFindCache(Task t) {
		Task root = getRoot();
		if (!"0".equals(root.id)) {
			return;
		}
		root.findCache.put(t.id, t);
	}

	/**
	 * Registers the added subtree in the root cache only when the current root has id "0"; the
	 * root is also put under its own id on every call.
	 */
	private void addToFindCache(Task t) {
		Task root = getRoot();
		if (!"0".equals(root.id)) {
			return;
		}
		root.findCache.put(root.id, root);
		root.findCache.put(t.id, t);

		for (int i = 0; i < t.getChildren().size(); i++) {
			Task task = (Task) t.getChildren().elementAt(i);
			addToFindCache(root, task);
		}
	}

	/**
	 * Recursive helper that puts each descendant into the given root's cache under the id it has
	 * at this moment; a later id change is not reflected in the cache.
	 */
	private void addToFindCache(Task root, Task t) {
		root.findCache.put(root.id, root);
		root.findCache.put(t.id, t);
		for (int i = 0; i < t.getChildren().size(); i++) {
			Task task = (Task) t.getChildren().elementAt(i);
			addToFindCache(root, task);
		}
	}

	/**
	 * Drops a single cache entry; removeChildTask calls it for the removed task and each of its
	 * descendants.
	 */
	public void removeFromFindCache(String id) {
		Task root = getRoot();
		if (!"0".equals(root.id)) {
			return;
		}
		root.findCache.remove(id);
	}

	/**
	 * A null id returns null at once; otherwise the cache is tried first when this is a
	 * cache-owning root, then the tree is searched.
	 */
	public Task findTask(String id) {
		if (id == null) {
			return null;
		}
		return findTaskFromCache(id);
	}

	/**
	 * Uses the cache only when this node itself is the parentless root with id "0"; calls on other
	 * nodes or on roots with other ids always do a depth-first walk of this node's subtree.
	 */
	private Task findTaskFromCache(String id) {
		Task found = null;
		if ("0".equals(this.id) && (getParent() == null)) {
			found = (Task) findCache.get(id);
		}
		if (found == null) {
			found = findTaskNoCache(id);
		}
		return found;
	}

	/**
	 * Depth-first search in child order from this node down; it returns the first match, so with
	 * duplicate ids the earliest node in preorder wins.
	 */
	private Task findTaskNoCache(String id) {
		if (this.id.equals(id)) {
			return this;
		}
		for (int i = 0; i < this.children.size(); i++) {
			Task t = (Task) this.children.elementAt(i);
			Task foundTask = t.findTaskNoCache(id);
			if (foundTask != null) {
				return foundTask;
			}
		}
		return null;
	}

	/**
	 * Same preorder search but skips the given instance, so it can find another task that carries
	 * the same id as notThisTask.
	 */
	public Task findTaskNotThis(String id, Task notThisTask) {
		if (this.id.equals(id) && (this != notThisTask)) {
			return this;
		}
		for (int i = 0; i < this.children.size(); i++) {
			Task t = (Task) this.children.elementAt(i);
			Task foundTask = t.findTaskNotThis(id, notThisTask);
			if (foundTask != null) {
				return foundTask;
			}
		}
		return null;
	}

	/**
	 * Returns null both when the id is not found and when it belongs to the root, because the
	 * root's parent is null.
	 */
	public Task findParentToTask(String id) {
		Task t = findTask(id);
		if (t == null) {
			return null;
		}
		return t.getParent();
	}

	/**
	 * Compares ids as strings, so "9" ranks above "10"; the result is the lexicographically
	 * greatest id in the subtree.
	 */
	public String findHighestId() {
		String highest = this.id;
		for (int i = 0; i < this.children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			String childHighest = t.findHighestId();
			if (childHighest.compareTo(highest) > 0) {
				highest = childHighest;
			}
		}

		return highest;
	}

	/**
	 * Checks direct children only, by id; -1 means not a direct child.
	 */
	public int getChildTaskIndex(String id) {
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			if (t.id.equals(id)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Removes the first direct child with the id, after clearing it and all its descendants from
	 * the root cache, and returns false when no direct child matches; the removed task keeps its
	 * parent field.
	 */
	public boolean removeChildTask(String id) {
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			if (t.id.equals(id)) {
				removeFromFindCache(id);
				removeChildTasksFromCache(t);
				children.removeElementAt(i);
				return true;
			}
		}

		return false;
	}

	private void removeChildTasksFromCache(Task t) {
		for (int i = 0; i < t.children.size(); i++) {
			Task child = (Task) t.children.elementAt(i);
			removeFromFindCache(child.id);
			removeChildTasksFromCache(child);
		}
	}

	/**
	 * Indexes at or past the end return null instead of throwing; negative indexes still make
	 * Vector.elementAt throw.
	 */
	public Task getChildAt(int index) {
		if (index < children.size()) {
			return (Task) children.elementAt(index);
		}
		else {
			return null;
		}
	}

	/**
	 * Computes visibility for the user over this task's subtree, then emits the compact XML of
	 * only the visible nodes starting from this task.
	 */
	public XMLString toXML(String userId, Unit unitTree) {
		XMLString xml = new XMLString();
		calculateTasksVisible(userId, unitTree);
		return buildXML(xml);
	}

	/**
	 * Visibility is computed from this task downward, but the XML is built from rootTask, so
	 * rootTask must lie inside that computed subtree for its flags to be current.
	 */
	public XMLString toXML(String userId, Unit unitTree, Task rootTask) {
		XMLString xml = new XMLString();
		calculateTasksVisible(userId, unitTree);
		return rootTask.buildXML(xml);
	}

	/**
	 * Serializes the whole subtree with the stored attributes only; the user and unit tree
	 * arguments play no part, so no visibility filtering takes place.
	 */
	public XMLString toXMLAll(String userId, Unit unitTree) {
		XMLString xml = new XMLString();
		return buildAllXML(xml, true, null);
	}

	public XMLString toXML(boolean includeSubtasks) {
		XMLString xml = new XMLString();
		return buildAllXML(xml, includeSubtasks, null);
	}

	/**
	 * Extended output calls displayUnits and the cost and earned-value figures, all of which
	 * dereference unitTree, so a non-null unit tree is required.
	 */
	public XMLString toExtendedXML(boolean includeSubtasks, Unit unitTree) {
		XMLString xml = new XMLString();
		return buildExtendedXML(xml, includeSubtasks, null, unitTree);
	}

	/**
	 * The indent is prefixed to each title and grows by one space per level, so with indent ""
	 * children get " " and grandchildren "  " before their titles.
	 */
	public XMLString toXML(boolean includeSubtasks, String indent) {
		XMLString xml = new XMLString();
		return buildAllXML(xml, includeSubtasks, indent);
	}

	public XMLString toExtendedXML(boolean includeSubtasks, String indent, Unit unitTree) {
		XMLString xml = new XMLString();
		return buildExtendedXML(xml, includeSubtasks, indent, unitTree);
	}

	public boolean isTaskVisible() {
		return visible;
	}

	public void calculateTasksVisible(String user, Unit unitTree) {
		calculateTasksVisible(user, unitTree, null);
	}

	/**
	 * Uses the user's completedVisibleDays from the unit tree to hide completed tasks older than a
	 * cutoff, then marks each node visible if it qualifies itself or has a visible descendant; the
	 * root is always marked visible at the end.
	 */
	public void calculateTasksVisible(String user, Unit unitTree, String filter) {
		User thisUser = null;
		if (unitTree != null) {
			thisUser = unitTree.findUser(user);
		}

		String hideCompletedDate = null;
		// A negative completedVisibleDays, an unknown user or a null unit tree leaves the cutoff
		// null, so no completed task is hidden by age.
		if ((thisUser != null) && (thisUser.completedVisibleDays >= 0)) {
			String currentDate = simpleDate.format(new Date());
			// With completedVisibleDays 7 the cutoff is seven days before today in yyyy-MM-dd
			// form, and completed tasks whose completedDate is on or before it are hidden.
			hideCompletedDate = PEUtil.increaseDate(currentDate, simpleDate, -thisUser.completedVisibleDays);
		}

		// All flags are cleared first because the recursive pass only sets flags to true or
		// returns early from hidden branches, which would otherwise keep flags from an earlier
		// call.
		clearTasksVisibleRec();
		// One timestamp is taken for the whole pass so every filter comparison in the tree sees
		// the same current time.
		String currentDate = simpleDateTime.format(new Date());
		calculateTasksVisibleRec(user, unitTree, false, hideCompletedDate, filter, currentDate);
		getRoot().visible = true;
	}

	private void clearTasksVisibleRec() {
		visible = false;
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			t.clearTasksVisibleRec();
		}
	}

	/**
	 * Decides this node's own visibility, passes it down so descendants of a visible node inherit
	 * it, and returns whether this node or anything below it ended up visible.
	 */
	private boolean calculateTasksVisibleRec(String userId, Unit unitTree, boolean isVisible, String hideCompletedDate, String filter, String currentDate) {
		boolean thisTaskIsVisible = false;

		// A completed task at or before the cutoff is hidden together with its whole subtree,
		// since the return happens before any child is visited; an empty completedDate compares
		// below any cutoff, so such a completed task is hidden as well.
		if (hideCompletedDate != null) {
			if ((this.status == Task.STATUS_COMPLETED) && (hideCompletedDate.compareTo(this.completedDate) >= 0)) {
				visible = false;				
				return visible;
			}
		}

		// The checks run in order: inherited visibility, creator, assignee (only for tasks and
		// folders, not templates), then each unit in visibleTo.
		if (isVisible) {
			thisTaskIsVisible = true;
		}
		else if (this.assignedBy.equals(userId)) {
			thisTaskIsVisible = true;
		}
		else if ((unitTree != null) && isAssignedToUser(userId, unitTree) && this.isTask()) {
			thisTaskIsVisible = true;
		}
		else if (unitTree != null) {
			// Each entry must resolve in the unit tree; a User must be the current user, while a
			// Worker or Group counts when it contains the current user, and unknown ids are
			// ignored.
			Vector users = unitTree.splitUnitIdList(this.visibleTo);
			for (int i = 0; i < users.size(); i++) {
				String user = (String) users.elementAt(i);
				Unit u = unitTree.findUnit(user);
				if (u != null) {
					if (u instanceof User) {
						if (u.id.equals(userId)) {
							thisTaskIsVisible = true;
						}
					}
					else if (u instanceof Worker) {
						Worker wo = (Worker) u;
						if (wo.containsUser(userId)) {
							thisTaskIsVisible = true;
						}
					}
					else if (u instanceof Group) {
						Group g = (Group) u;
						if (g.containsUser(userId)) {
							thisTaskIsVisible = true;
						}
					}
				}
			}
		}
		// The filter can only remove visibility, including inherited visibility; a node removed
		// this way passes false to its children, so each child must then qualify on its own.
		if (thisTaskIsVisible && (filter != null) && !"".equals(filter)) {
			if (!isMatch(this, unitTree, filter, userId, currentDate)) {
				thisTaskIsVisible = false;
			}
		}

		boolean childrenVisible = false;
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			if (t.calculateTasksVisibleRec(userId, unitTree, thisTaskIsVisible, hideCompletedDate, filter, currentDate)) {
				childrenVisible = true;
			}
		}
		// A hidden parent of a visible child is still marked visible so the serialized tree keeps
		// the path to that child.
		if (thisTaskIsVisible || childrenVisible) {
			visible = true;
		}

		return visible;
	}


	/**
	 * Emits only visible nodes, with 11 summary attributes each; an invisible node skips its whole
	 * subtree, which is consistent because calculateTasksVisible marks every ancestor of a visible
	 * node visible.
	 */
	private XMLString buildXML(XMLString xml) {
		if (!visible)
			return xml;

		String[] attributes = { "id", "title", "serial", "status", "object_type", "delivered_to", "baseline", "updated_date", "task_type", "custom0", "custom1" };
		String[] values = new String[attributes.length];
		values[0] = id;
		values[1] = title;
		values[2] = Integer.toString(serial);
		values[3] = Integer.toString(status);
		values[4] = Integer.toString(objectType);
		values[5] = deliveredTo;
		values[6] = baseline;
		values[7] = updatedDate;
		values[8] = taskType;
		values[9] = custom0;
		values[10] = custom1;

		// A node with children becomes an open element wrapping the children's elements; a leaf
		// becomes a single self-closed element. The same rule is used by buildExtendedXML.
		if (this.children.size() != 0) {
			xml.addStartElement("task", attributes, values);

			for (int i = 0; i < children.size(); i++) {
				Task t = (Task) children.elementAt(i);
				t.buildXML(xml);
			}

			xml.addEndElement("task");
		}
		else {
			xml.addSingleLineElement("task", attributes, values);
		}

		return xml;
	}


	private XMLString buildAllXML(XMLString xml, boolean recursive, String indent) {
		return buildExtendedXML(xml, recursive, indent, null, false);
	}

	private XMLString buildExtendedXML(XMLString xml, boolean recursive, String indent, Unit unitTree) {
		return buildExtendedXML(xml, recursive, indent, unitTree, true);
	}

	/**
	 * Fills values strictly in attribute-array order, so each assignment's position must match the
	 * name at the same index in basicAttributes or taskAttributes. The extended block appends the
	 * derived values after predecessors.
	 */
	private XMLString buildExtendedXML(XMLString xml, boolean recursive, String indent, Unit unitTree, boolean extended) {
		String[] values;
		if (extended) {
			values = new String[taskAttributes.length];
		}
		else {
			values = new String[basicAttributes.length];
		}

		int i = 0;
		values[i++] = id;
		// Only the title carries the indent; the indented title goes into the XML as the title
		// attribute.
		if (indent == null) {
			values[i++] = title;
		}
		else {
			values[i++] = indent + title;
		}
		values[i++] = goalDescr;
		values[i++] = assignedBy;
		values[i++] = assignedTo;
		values[i++] = PEUtil.int2String(serial);
		values[i++] = PEUtil.int2String(status);
		values[i++] = priority;
		values[i++] = startedDate;
		values[i++] = completedDate;
		values[i++] = deliveryDate;
		values[i++] = deliveryTime;
		values[i++] = dueDate;
		values[i++] = resultDescr;
		values[i++] = PEUtil.double2String(workLeft);
		values[i++] = PEUtil.double2String(workDone);
		values[i++] = workDoneDetails;
		values[i++] = workLeftDetails;
		values[i++] = taskType;
		values[i++] = consult;
		values[i++] = visibleTo;
		values[i++] = estStartedDate;
		values[i++] = estCompletedDate;
		values[i++] = createdDate;
		values[i++] = updatedDate;
		values[i++] = createdBy;
		values[i++] = updatedBy;
		values[i++] = deliveredTo;
		values[i++] = deliveredToDate;
		values[i++] = PEUtil.int2String(repeatMode);
		values[i++] = PEUtil.int2String(repeat);
		values[i++] = PEUtil.int2String(repeatEvery);
		values[i++] = PEUtil.int2String(repeatInterval);
		values[i++] = PEUtil.int2String(repeatAfter);
		values[i++] = PEUtil.int2String(objectType);
		values[i++] = attachment;
		values[i++] = PEUtil.int2String(autoStart);
		values[i++] = PEUtil.int2String(isVisibleTemplate);
		values[i++] = custom0;
		values[i++] = custom1;
		values[i++] = custom2;
		values[i++] = defaultSubtask;
		values[i++] = taskTypeName;
		values[i++] = baseline;
		values[i++] = autoStartIf;
		values[i++] = autoCompleteIf;
		values[i++] = custom3;
		values[i++] = custom4;
		values[i++] = custom5;
		values[i++] = custom6;
		values[i++] = custom7;
		values[i++] = custom8;
		values[i++] = custom9;
		values[i++] = custom10;
		values[i++] = custom11;
		values[i++] = custom12;
		values[i++] = custom13;
		values[i++] = custom14;
		values[i++] = customMeta;
		values[i++] = PEUtil.int2String(timerAction);
		values[i++] = PEUtil.int2String(timerNo);
		values[i++] = PEUtil.int2String(timerInterval);
		values[i++] = PEUtil.int2String(timerAfter);
		values[i++] = visibleFields;
		values[i++] = validExpression;
		values[i++] = invalidMessage;
		values[i++] = repeatExpression;
		values[i++] = PEUtil.int2String(deleteRepeatedTask);
		values[i++] = onSave;
		values[i++] = onDelivery;
		values[i++] = custom15;
		values[i++] = custom16;
		values[i++] = custom17;
		values[i++] = custom18;
		values[i++] = custom19;
		values[i++] = custom20;
		values[i++] = custom21;
		values[i++] = custom22;
		values[i++] = custom23;
		values[i++] = custom24;
		values[i++] = custom25;
		values[i++] = custom26;
		values[i++] = custom27;
		values[i++] = custom28;
		values[i++] = custom29;
		values[i++] = predecessors;

		if (extended) {
			values[i++] = displayUnits(unitTree, assignedBy);
			values[i++] = displayUnits(unitTree, assignedTo);
			values[i++] = displayUnits(unitTree, updatedBy);
			values[i++] = displayUnits(unitTree, createdBy);
			values[i++] = displayUnits(unitTree, deliveredTo);
			// The subtree totals are computed once here and reused for both the plain values and
			// total_percent_completed.
			double totalWorkLeft = totalWorkLeft();
			double totalWorkDone = totalWorkDone();
			values[i++] = PEUtil.double2String(totalWorkLeft);
			values[i++] = PEUtil.double2String(totalWorkDone);
			values[i++] = latestChange();

			Task root = getRoot();
			// task_type_text is looked up from the whole tree's root, so a template anywhere in
			// the tree can name this task's type; an unknown type gives "".
			Task taskTypeTask = root.findTask(taskType);
			if (taskTypeTask != null) {
				values[i++] = taskTypeTask.taskTypeName;
			}
			else {
				values[i++] = "";
			}

			values[i++] = PEUtil.double2String(totalCostLeft(unitTree));
			values[i++] = PEUtil.double2String(totalCostDone(unitTree));
			values[i++] = PEUtil.double2String(percentComplete(workLeft, workDone));
			values[i++] = PEUtil.double2String(percentComplete(totalWorkLeft, totalWorkDone));

			values[i++] = displayUnits(unitTree, consult);
			values[i++] = parentTitle(1);
			values[i++] = parentTitle(2);
			values[i++] = parentTitle(3);
			values[i++] = parentTitle(4);

			values[i++] = PEUtil.int2String(getChildren().size());
			values[i++] = PEUtil.int2String(getNoCompletedChildren());
			values[i++] = PEUtil.int2String(getNoStartedChildren());
			values[i++] = PEUtil.int2String(getNoUncompletedChildren());

			// Created and updated dates are parsed with the date-time format while started and
			// completed dates use the day-only format, each rendered once as a week label and once
			// as a month label.
			values[i++] = PEUtil.convertDate(createdDate, simpleDateTime, simpleWeek);
			values[i++] = PEUtil.convertDate(updatedDate, simpleDateTime, simpleWeek);
			values[i++] = PEUtil.convertDate(startedDate, simpleDate, simpleWeek);
			values[i++] = PEUtil.convertDate(completedDate, simpleDate, simpleWeek);
			values[i++] = PEUtil.convertDate(createdDate, simpleDateTime, simpleMonthNo);
			values[i++] = PEUtil.convertDate(updatedDate, simpleDateTime, simpleMonthNo);
			values[i++] = PEUtil.convertDate(startedDate, simpleDate, simpleMonthNo);
			values[i++] = PEUtil.convertDate(completedDate, simpleDate, simpleMonthNo);

			values[i++] = getFirstExpirationDate();

			// Each earned-value figure walks the subtree again and SV, CV, CPI, SPI, ETC and EAC
			// recompute their inputs, so the extended XML of a large tree repeats these walks many
			// times.
			values[i++] = PEUtil.double2String(getBCWS(unitTree));
			values[i++] = PEUtil.double2String(getBCWP(unitTree));
			values[i++] = PEUtil.double2String(getACWP(unitTree));
			values[i++] = PEUtil.double2String(getSV(unitTree));
			values[i++] = PEUtil.double2String(getCV(unitTree));
			values[i++] = PEUtil.double2String(getCPI(unitTree));
			values[i++] = PEUtil.double2String(getSPI(unitTree));
			values[i++] = PEUtil.double2String(getBAC(unitTree));
			values[i++] = PEUtil.double2String(getETC(unitTree));
			values[i++] = PEUtil.double2String(getEAC(unitTree));

			values[i++] = getChildrenStatus();
			values[i++] = getChildrenTitle();
		}

		String[] attributes;
		if (extended) {
			attributes = taskAttributes;
		}
		else {
			attributes = basicAttributes;
		}
		// When recursive is false, even a task with children is written as a single self-closed
		// element.
		if (recursive && (this.children.size() != 0)) {
			xml.addStartElement("task", attributes, values);

			for (int j = 0; j < children.size(); j++) {
				Task t = (Task) children.elementAt(j);
				if (indent == null) {
					t.buildExtendedXML(xml, recursive, null, unitTree, extended);
				}
				else {
					t.buildExtendedXML(xml, recursive, indent + " ", unitTree, extended);
				}
			}

			xml.addEndElement("task");
		}
		else {
			xml.addSingleLineElement("task", attributes, values);
		}

		return xml;
	}

	/**
	 * Splits the id list on ';', looks up each id and joins the found names with ", ", skipping
	 * ids that are not in the tree; for "a;x;b" where only a and b resolve, the result is the two
	 * names joined by ", ".
	 */
	private String displayUnits(Unit unitTree, String unitList) {
		String list = "";
		Vector units = PEUtil.splitString(unitList, FIELD_SEP);
		for (int i = 0; i < units.size(); i++) {
			String unitId = (String) units.elementAt(i);
			Unit u = unitTree.findUnit(unitId);
			if (u != null) {
				if (!"".equals(list)) {
					list += ", ";
				}
				list += u.name;
			}
		}
		return list;
	}


	/**
	 * Each level adds a child's own figures plus that child's descendants' sums, so the children
	 * totals cover the whole subtree below this task while workLeft and workDone stay this task's
	 * own.
	 */
	public Statistics getStatistics() {
		Statistics stat = new Statistics(this.workLeft, this.workDone);
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			Statistics childStat = t.getStatistics();
			stat.workLeftChildren += childStat.workLeft + childStat.workLeftChildren;
			stat.workDoneChildren += childStat.workDone + childStat.workDoneChildren;
		}
		return stat;
	}

	public String getChildrenStatus() {
		return getChildrenStatus(0);
	}

	/**
	 * Flattens at most two levels into one ';'-separated string. At level 0 a child that has
	 * children is written as status + 3 and followed directly by its children's plain codes. For
	 * children A (started, with subtasks completed and not started) and B (not started, no
	 * subtasks) the result is "4;2;0;0".
	 */
	public String getChildrenStatus(int level) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			if (buf.length() > 0) {
				buf.append(FIELD_SEP);
			}
			if ((level == 0) && (t.children.size() > 0)) {
				buf.append(t.status + 3);
			}
			else {
				buf.append(t.status);
			}
			if ((t.children.size() > 0) && (level == 0)) {
				buf.append(FIELD_SEP);
				buf.append(t.getChildrenStatus(level + 1));
			}
		}
		return buf.toString();
	}

	public String getChildrenTitle() {
		return getChildrenTitle(0);
	}

	/**
	 * Produces titles in exactly the same sequence as getChildrenStatus(level), but without the +3
	 * marker; a reader pairs the two strings by position and uses the status codes to see which
	 * titles are grouped under a parent.
	 */
	public String getChildrenTitle(int level) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			if (buf.length() > 0) {
				buf.append(FIELD_SEP);
			}
			buf.append(t.title);
			if ((t.children.size() > 0) && (level == 0)) {
				buf.append(FIELD_SEP);
				buf.append(t.getChildrenTitle(level + 1));
			}
		}
		return buf.toString();
	}


	public String toString() {
		return title;
	}

	private void errorLog(String message) {
		System.out.println("Error: " + message);
	}


	public boolean isDataFlavorSupported(DataFlavor df) {
		return df.equals(TASK_FLAVOR);
	}


	/**
	 * Hands out this live object rather than a copy; any flavor other than TASK_FLAVOR raises
	 * UnsupportedFlavorException.
	 */
	public Object getTransferData(DataFlavor df)  throws UnsupportedFlavorException, IOException {
		if (df.equals(TASK_FLAVOR)) {
			return this;
		}
		else {
			throw new UnsupportedFlavorException(df);
		}
	}


	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	/**
	 * Checks a direct id match first, then the two marker values, then a Worker with the assignee
	 * id that contains the user; each marker branch is final, so "-1" or "-2" never reaches the
	 * Worker lookup.
	 */
	public boolean isAssignedToUser(String userId, Unit unitTree) {
		if (this.assignedTo.equals(userId)) {
			return true;
		}
		else if (ASSIGNED_TO_SAME_AS_PARENT.equals(this.assignedTo)) {
			// Resolves only one level: the parent's assignedTo is compared as stored, so a parent
			// that itself holds "-1" does not match through the grandparent; a parentless task
			// with "-1" matches no one.
			if ((parent != null) && parent.assignedTo.equals(userId)) {
				return true;
			}
		}
		else if (ASSIGNED_TO_SAME_AS_ASSIGNED_BY.equals(this.assignedTo)) {
			if (this.assignedBy.equals(userId)) {
				return true;
			}
		}
		else if (unitTree != null) {
			Worker w = unitTree.findWorker(this.assignedTo);
			if (w != null) {
				if (w.containsUser(userId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when there are no children; every direct child counts regardless of object type, and
	 * deeper levels are not checked.
	 */
	public boolean allChildrenCompleted() {
		for (int i = 0; i < children.size(); i++) {
			Task child = getChildAt(i);
			if (child.status != Task.STATUS_COMPLETED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only plain tasks that are not completed can fire. Dates and times are compared as strings,
	 * so they must use the same zero-padded layout as currentDate and currentTime.
	 */
	public boolean timeToStartOrComplete(Unit unitTree, String currentDate, String currentTime) {
		if ((objectType != OBJECT_TYPE_TASK)) {
			return false;
		}
		// Without a delivery date only the time check applies, and with neither set the task fires
		// at once; with deliveryTime "14:30", a currentTime of "14:29" returns false and "14:30"
		// returns true.
		if (status != STATUS_COMPLETED) {
			// Start date in the past always activates
			if (!"".equals(deliveryDate) && (currentDate.compareTo(deliveryDate) > 0)) {
				return true;
			}

			// Start date in the future never activates
			if (!"".equals(deliveryDate) && (currentDate.compareTo(deliveryDate) != 0)) {
				return false;
			}

			// Start date is today, compare with start time
			if (!"".equals(deliveryTime) && (currentTime.compareTo(deliveryTime) < 0)) {
				return false;
			}
			else {
				return true;
			}
		}

		return false;
	}


	public Task getParent() {
		return parent;
	}

	public void setParent(Task t) {
		parent = t;
	}

	/**
	 * Returns the previous sibling, found by this task's id in the parent's list; the first child
	 * or a parentless task gets null, and with duplicate ids the first matching index is used.
	 */
	public Task getSibling() {
		Task parentTask = getParent();
		if (parentTask == null) {
			return null;
		}

		int index = parentTask.getChildTaskIndex(this.id);
		if (index != -1) {
			if (index == 0) {
				return null;
			}
			int siblingIndex = index - 1;
			Task sibling = parentTask.getChildAt(siblingIndex);
			if (sibling == null) {
				return null;
			}
			else {
				return sibling;
			}
		}

		return null;
	}

	public Task getRoot() {
		if (parent == null)
			return this;
		else
			return parent.getRoot();
	}

	/**
	 * Reopens this task and every completed ancestor up to the root, clearing their completion
	 * dates; tasks not completed keep their status, and the walk continues upward past them.
	 */
	public void resetThisAndParentsToStarted() {
		if (status == Task.STATUS_COMPLETED) {
			status = Task.STATUS_STARTED;
			completedDate = "";
		}

		if (parent == null) {
			return;
		}


		parent.resetThisAndParentsToStarted();
	}

	/**
	 * Needs an exact match against one '|'-separated entry of this task's attachment list, and a
	 * null or empty argument always yields false.
	 */
	public boolean containsAttachment(String attachment) {
		if ((attachment != null) && !"".equals(attachment)) {
			Vector attachments = PEUtil.splitString(this.attachment, ATTACH_SEP);
			for (int i = 0; i < attachments.size(); i++) {
				String attach = (String) attachments.elementAt(i);
				if (attach.equals(attachment)) {
					return true;
				}
			}
			return false;
		}
		else {
			return false;
		}
	}



	/**
	 * The id is taken directly from the request, not through getNewValue, so a request without an
	 * id replaces any existing id with a new GUID.
	 */
	public void setFromHttpRequest(HTTPRequest request, boolean setUpdateDate) {
		id = request.getParameter("id");
		if (id == null) {
			id = PEUtil.createGUID();
		}

		// Other parameters go through PEUtil.getNewValue with the current value, like the XML
		// loader, but there is no due_date or work_left alias and wbs, UID and children are never
		// touched.
		title = PEUtil.getNewValue(title, request.getParameter("title"));
		goalDescr = PEUtil.getNewValue(goalDescr, request.getParameter("goal_descr"));
		assignedBy = PEUtil.getNewValue(assignedBy, request.getParameter("assigned_by"));
		assignedTo = PEUtil.getNewValue(assignedTo, request.getParameter("assigned_to"));
		serial = PEUtil.getNewValue(serial, request.getParameter("serial"));
		status = PEUtil.getNewValue(status, request.getParameter("status"));
		priority = PEUtil.getNewValue(priority, request.getParameter("priority"));
		startedDate = PEUtil.getNewValue(startedDate, request.getParameter("started_date"));
		completedDate = PEUtil.getNewValue(completedDate, request.getParameter("completed_date"));
		deliveryDate = PEUtil.getNewValue(deliveryDate, request.getParameter("delivery_date"));
		deliveryTime = PEUtil.getNewValue(deliveryTime, request.getParameter("delivery_time"));
		dueDate = PEUtil.getNewValue(dueDate, request.getParameter("due_date"));
		resultDescr = PEUtil.getNewValue(resultDescr, request.getParameter("result_descr"));
		workLeft = PEUtil.getNewValue(workLeft, request.getParameter("work_left"));
		workDone = PEUtil.getNewValue(workDone, request.getParameter("work_done"));
		workDoneDetails = PEUtil.getNewValue(workDoneDetails, request.getParameter("work_done_details"));
		workLeftDetails = PEUtil.getNewValue(workLeftDetails, request.getParameter("work_left_details"));
		taskType = PEUtil.getNewValue(taskType, request.getParameter("task_type"));
		consult = PEUtil.getNewValue(consult, request.getParameter("consult"));
		visibleTo = PEUtil.getNewValue(visibleTo, request.getParameter("visible_to"));
		estStartedDate = PEUtil.getNewValue(estStartedDate, request.getParameter("est_started_date"));
		estCompletedDate = PEUtil.getNewValue(estCompletedDate, request.getParameter("est_completed_date"));
		createdDate = PEUtil.getNewValue(createdDate, request.getParameter("created_date"));
		updatedDate = PEUtil.getNewValue(updatedDate, request.getParameter("updated_date"));
		createdBy = PEUtil.getNewValue(createdBy, request.getParameter("created_by"));
		updatedBy = PEUtil.getNewValue(updatedBy, request.getParameter("updated_by"));
		deliveredTo = PEUtil.getNewValue(deliveredTo, request.getParameter("delivered_to"));
		deliveredToDate = PEUtil.getNewValue(deliveredToDate, request.getParameter("delivered_to_date"));
		repeatMode = PEUtil.getNewValue(repeatMode, request.getParameter("repeat_mode"));
		repeat = PEUtil.getNewValue(repeat, request.getParameter("repeat"));
		repeatEvery = PEUtil.getNewValue(repeatEvery, request.getParameter("repeat_every"));
		repeatInterval = PEUtil.getNewValue(repeatInterval, request.getParameter("repeat_interval"));
		repeatAfter = PEUtil.getNewValue(repeatAfter, request.getParameter("repeat_after"));
		objectType = PEUtil.getNewValue(objectType, request.getParameter("object_type"));
		attachment = PEUtil.getNewValue(attachment, request.getParameter("attachment"));
		autoStart = PEUtil.getNewValue(autoStart, request.getParameter("auto_start"));
		isVisibleTemplate = PEUtil.getNewValue(isVisibleTemplate, request.getParameter("is_visible_template"));
		custom0 = PEUtil.getNewValue(custom0, request.getParameter("custom0"));
		custom1 = PEUtil.getNewValue(custom1, request.getParameter("custom1"));
		custom2 = PEUtil.getNewValue(custom2, request.getParameter("custom2"));
		defaultSubtask = PEUtil.getNewValue(defaultSubtask, request.getParameter("default_subtask"));
		taskTypeName = PEUtil.getNewValue(taskTypeName, request.getParameter("task_type_name"));
		baseline = PEUtil.getNewValue(baseline, request.getParameter("baseline"));
		autoStartIf = PEUtil.getNewValue(autoStartIf, request.getParameter("auto_start_if"));
		autoCompleteIf = PEUtil.getNewValue(autoCompleteIf, request.getParameter("auto_complete_if"));
		custom3 = PEUtil.getNewValue(custom3, request.getParameter("custom3"));
		custom4 = PEUtil.getNewValue(custom4, request.getParameter("custom4"));
		custom5 = PEUtil.getNewValue(custom5, request.getParameter("custom5"));
		custom6 = PEUtil.getNewValue(custom6, request.getParameter("custom6"));
		custom7 = PEUtil.getNewValue(custom7, request.getParameter("custom7"));
		custom8 = PEUtil.getNewValue(custom8, request.getParameter("custom8"));
		custom9 = PEUtil.getNewValue(custom9, request.getParameter("custom9"));
		custom10 = PEUtil.getNewValue(custom10, request.getParameter("custom10"));
		custom11 = PEUtil.getNewValue(custom11, request.getParameter("custom11"));
		custom12 = PEUtil.getNewValue(custom12, request.getParameter("custom12"));
		custom13 = PEUtil.getNewValue(custom13, request.getParameter("custom13"));
		custom14 = PEUtil.getNewValue(custom14, request.getParameter("custom14"));
		custom15 = PEUtil.getNewValue(custom15, request.getParameter("custom15"));
		custom16 = PEUtil.getNewValue(custom16, request.getParameter("custom16"));
		custom17 = PEUtil.getNewValue(custom17, request.getParameter("custom17"));
		custom18 = PEUtil.getNewValue(custom18, request.getParameter("custom18"));
		custom19 = PEUtil.getNewValue(custom19, request.getParameter("custom19"));
		custom20 = PEUtil.getNewValue(custom20, request.getParameter("custom20"));
		custom21 = PEUtil.getNewValue(custom21, request.getParameter("custom21"));
		custom22 = PEUtil.getNewValue(custom22, request.getParameter("custom22"));
		custom23 = PEUtil.getNewValue(custom23, request.getParameter("custom23"));
		custom24 = PEUtil.getNewValue(custom24, request.getParameter("custom24"));
		custom25 = PEUtil.getNewValue(custom25, request.getParameter("custom25"));
		custom26 = PEUtil.getNewValue(custom26, request.getParameter("custom26"));
		custom27 = PEUtil.getNewValue(custom27, request.getParameter("custom27"));
		custom28 = PEUtil.getNewValue(custom28, request.getParameter("custom28"));
		custom29 = PEUtil.getNewValue(custom29, request.getParameter("custom29"));
		customMeta = PEUtil.getNewValue(customMeta, request.getParameter("custom_meta"));
		timerAction = PEUtil.getNewValue(timerAction, request.getParameter("timer_action"));
		timerNo = PEUtil.getNewValue(timerNo, request.getParameter("timer_no"));
		timerInterval = PEUtil.getNewValue(timerInterval, request.getParameter("timer_interval"));
		timerAfter = PEUtil.getNewValue(timerAfter, request.getParameter("timer_after"));
		visibleFields = PEUtil.getNewValue(visibleFields, request.getParameter("visible_fields"));
		validExpression = PEUtil.getNewValue(validExpression, request.getParameter("valid_expression"));
		invalidMessage = PEUtil.getNewValue(invalidMessage, request.getParameter("invalid_message"));
		repeatExpression = PEUtil.getNewValue(repeatExpression, request.getParameter("repeat_expression"));
		deleteRepeatedTask = PEUtil.getNewValue(deleteRepeatedTask, request.getParameter("delete_repeated_task"));
		onSave = PEUtil.getNewValue(onSave, request.getParameter("on_save"));
		onDelivery = PEUtil.getNewValue(onDelivery, request.getParameter("on_delivery"));
		predecessors = PEUtil.getNewValue(predecessors, request.getParameter("predecessors"));

		// Applied after all parameters, so it overrides any updated_date the request carried.
		if (setUpdateDate) {
			String date = simpleDateTime.format(new Date());
			this.updatedDate = date;
		}
	}


	/**
	 * Evaluates a filter expression against one task for the given user and time;
	 * calculateTasksVisibleRec uses it to narrow visibility.
	 */
	public static boolean isMatch(Task t, Unit unitTree, String searchString, String currentUserId, String currentDate) {
		return evaluate(t, unitTree, searchString, currentUserId, currentDate);
	}

	/**
	 * A leading "!" negates the whole rest of the expression, so "!x&y" means not (x and y); an
	 * expression wrapped in parentheses is unwrapped and evaluated again; anything else is split
	 * into and-terms.
	 */
	private static boolean evaluate(Task t, Unit unitTree, String expr, String currentUserId, String currentDate) {
		String trimmedExpr = expr.trim();
		if (trimmedExpr.startsWith("!")) {
			String within = trimmedExpr.substring(1, trimmedExpr.length());
			return !evaluate(t, unitTree, within, currentUserId, currentDate);
		}
		else if (trimmedExpr.startsWith("(") && trimmedExpr.endsWith(")")) {
			String within = trimmedExpr.substring(1, trimmedExpr.length() - 1);
			return evaluate(t, unitTree, within, currentUserId, currentDate);
		}
		else {
			return evaluateAnd(t, unitTree, expr, currentUserId, currentDate);
		}
	}

	/**
	 * Splits on '&' with '(' and ')' passed to PEUtil.splitString and requires every part to hold,
	 * stopping at the first false part.
	 */
	private static boolean evaluateAnd(Task t, Unit unitTree, String expr, String currentUserId, String currentDate) {
		Vector paramArray = PEUtil.splitString(expr, '&', '(', ')', false, true);
		for (int i = 0; i < paramArray.size(); i++) {
			String param = (String) paramArray.elementAt(i);
			if (!evaluateOr(t, unitTree, param, currentUserId, currentDate)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A part that starts with "!" or is wrapped in parentheses goes back to evaluate; otherwise it
	 * is split on '|' and holds when any alternative holds.
	 */
	private static boolean evaluateOr(Task t, Unit unitTree, String expr, String currentUserId, String currentDate) {
		String trimmedExpr = expr.trim();
		if (trimmedExpr.startsWith("!")) {
			String within = trimmedExpr.substring(1, trimmedExpr.length());
			return !evaluate(t, unitTree, within, currentUserId, currentDate);
		}
		else if (trimmedExpr.startsWith("(") && trimmedExpr.endsWith(")")) {
			String within = trimmedExpr.substring(1, trimmedExpr.length() - 1);
			return evaluate(t, unitTree, within, currentUserId, currentDate);
		}
		else {
			Vector paramArray = PEUtil.splitString(expr, '|', '(', ')', false, true);
			for (int i = 0; i < paramArray.size(); i++) {
				String unit = (String) paramArray.elementAt(i);
				if (evaluateUnit(t, unitTree, unit, currentUserId, currentDate)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A single comparison such as a field test is handed to CompareUnit, which is built with the
	 * task, unit tree, user and current date for each term.
	 */
	private static boolean evaluateUnit(Task t, Unit unitTree, String expr, String currentUserId, String currentDate) {
		String trimmedExpr = expr.trim();
		if (trimmedExpr.startsWith("!")) {
			String within = trimmedExpr.substring(1, trimmedExpr.length());
			return !evaluate(t, unitTree, within, currentUserId, currentDate);
		}
		else if (trimmedExpr.startsWith("(") && trimmedExpr.endsWith(")")) {
			String within = trimmedExpr.substring(1, trimmedExpr.length() - 1);
			return evaluate(t, unitTree, within, currentUserId, currentDate);
		}
		else {
			CompareUnit cu = new CompareUnit(t, unitTree, currentUserId, currentDate);
			if (cu.isValid(trimmedExpr)) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Sums workLeft over this task and every descendant; totalWorkDone does the same for workDone.
	 */
	public double totalWorkLeft() {
		double total = 0.0;
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			total += t.totalWorkLeft();
		}
		return this.workLeft + total;
	}

	public double totalWorkDone() {
		double total = 0.0;
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			total += t.totalWorkDone();
		}
		return this.workDone + total;
	}

	/**
	 * Returns the greatest updatedDate in the subtree, compared as a string, which orders
	 * correctly because the timestamps share one fixed layout.
	 */
	public String latestChange() {
		String latest = updatedDate;
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			String childLatest = t.latestChange();
			if (childLatest.compareTo(latest) > 0) {
				latest = childLatest;
			}
		}

		return latest;
	}

	/**
	 * Looks at plain task children and descends only into plain folders; templates and template
	 * folders are ignored at any depth, so uncompleted work under them does not count.
	 */
	public boolean hasUncompletedSubtasks() {
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			if (t.objectType == Task.OBJECT_TYPE_TASK) {
				if (t.status != Task.STATUS_COMPLETED) {
					return true;
				}
			}
			else if ((t.objectType == Task.OBJECT_TYPE_FOLDER)) {
				if (t.hasUncompletedSubtasks()) {
					return true;
				}
			}
		}

		return false;
	}


	/**
	 * Counts the stored attributes; the SQL arrays are sized from it with two extra slots for the
	 * parent id and child order.
	 */
	public static int getNoAttributeValues() {
		return basicAttributes.length;
	}

	public int getNoExtendedAttributeValues() {
		return taskAttributes.length;
	}

	/**
	 * Indexes at or past the end of taskAttributes give null and negative ones throw; a valid
	 * index is converted to its name and resolved by name.
	 */
	public String getAttributeValue(int index, Unit unitTree) {
		if (index >= taskAttributes.length) {
			return null;
		}

		String attributeName = taskAttributes[index];
		return getAttributeValue(attributeName, unitTree);
	}

	/**
	 * Walks taskAttributes with a running index, so each branch tests the name at the position of
	 * the field it returns; reordering either the array or the branches pairs names with the wrong
	 * fields. Unknown names give null, and numbers are rendered with PEUtil.int2String or
	 * double2String.
	 */
	public String getAttributeValue(String attributeName, Unit unitTree) {
		int i = 0;

		if (taskAttributes[i++].equals(attributeName)) {
			return id;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return title;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return goalDescr;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return assignedBy;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return assignedTo;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.int2String(serial);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.int2String(status);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return priority;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return startedDate;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return completedDate;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return deliveryDate;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return deliveryTime;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return dueDate;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return resultDescr;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.double2String(workLeft);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.double2String(workDone);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return workDoneDetails;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return workLeftDetails;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return taskType;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return consult;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return visibleTo;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return estStartedDate;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return estCompletedDate;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return createdDate;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return updatedDate;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return createdBy;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return updatedBy;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return deliveredTo;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return deliveredToDate;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.int2String(repeatMode);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.int2String(repeat);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.int2String(repeatEvery);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.int2String(repeatInterval);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.int2String(repeatAfter);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.int2String(objectType);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return attachment;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.int2String(autoStart);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.int2String(isVisibleTemplate);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom0;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom1;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom2;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return defaultSubtask;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return taskTypeName;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return baseline;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return autoStartIf;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return autoCompleteIf;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom3;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom4;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom5;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom6;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom7;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom8;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom9;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom10;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom11;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom12;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom13;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom14;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return customMeta;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.int2String(timerAction);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.int2String(timerNo);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.int2String(timerInterval);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.int2String(timerAfter);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return visibleFields;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return validExpression;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return invalidMessage;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return repeatExpression;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return PEUtil.int2String(deleteRepeatedTask);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return onSave;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return onDelivery;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom15;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom16;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom17;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom18;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom19;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom20;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom21;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom22;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom23;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom24;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom25;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom26;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom27;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom28;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return custom29;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return predecessors;
		}
		else if (unitTree == null) {
			return null;
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return displayUnits(unitTree, assignedBy);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return displayUnits(unitTree, assignedTo);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return displayUnits(unitTree, updatedBy);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return displayUnits(unitTree, createdBy);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			return displayUnits(unitTree, deliveredTo);
		}
		else {
			// Both subtree totals are computed before any remaining name is compared, so every
			// derived name from here on costs two full subtree walks even when it uses neither
			// total.
			double totalWorkLeft = totalWorkLeft();
			double totalWorkDone = totalWorkDone();
			if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.double2String(totalWorkLeft);
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.double2String(totalWorkDone);
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return latestChange();
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				// Resolves the type template from the tree root with findTask, just as
				// buildExtendedXML does, and gives "" when no task has that id.
				Task root = getRoot();
				Task taskTypeTask = root.findTask(taskType);
				if (taskTypeTask != null) {
					return taskTypeTask.taskTypeName;
				}
				else {
					return "";
				}
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.double2String(totalCostLeft(unitTree));
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.double2String(totalCostDone(unitTree));
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.double2String(percentComplete(workLeft, workDone));
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.double2String(percentComplete(totalWorkLeft, totalWorkDone));
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return displayUnits(unitTree, consult);
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return parentTitle(1);
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return parentTitle(2);
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return parentTitle(3);
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return parentTitle(4);
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.int2String(getChildren().size());
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.int2String(getNoCompletedChildren());
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.int2String(getNoStartedChildren());
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.int2String(getNoUncompletedChildren());
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.convertDate(createdDate, simpleDateTime, simpleWeek);
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.convertDate(updatedDate, simpleDateTime, simpleWeek);
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.convertDate(startedDate, simpleDate, simpleWeek);
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.convertDate(completedDate, simpleDate, simpleWeek);
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.convertDate(createdDate, simpleDateTime, simpleMonthNo);
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.convertDate(updatedDate, simpleDateTime, simpleMonthNo);
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.convertDate(startedDate, simpleDate, simpleMonthNo);
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.convertDate(completedDate, simpleDate, simpleMonthNo);
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return getFirstExpirationDate();
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.double2String(getBCWS(unitTree));
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.double2String(getBCWP(unitTree));
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.double2String(getACWP(unitTree));
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.double2String(getSV(unitTree));
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.double2String(getCV(unitTree));
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.double2String(getCPI(unitTree));
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.double2String(getSPI(unitTree));
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.double2String(getBAC(unitTree));
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.double2String(getETC(unitTree));
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return PEUtil.double2String(getEAC(unitTree));
			}

			else if (taskAttributes[i++].equals(attributeName)) {
				return getChildrenStatus();
			}
			else if (taskAttributes[i++].equals(attributeName)) {
				return getChildrenTitle();
			}
		}

		return null;
	}

	/**
	 * Linear search by name; null means the name is not an attribute.
	 */
	public static String getAttributeId(String attribute) {
		for (int i = 0; i < taskAttributes.length; i++) {
			if (attribute.equals(taskAttributes[i])) {
				return taskAttributesId[i];
			}
		}
		return null;
	}

	/**
	 * Returns the type code at the matching index, STRING unless the static block set one, and -1
	 * for an unknown name.
	 */
	public static int getAttributeType(String attribute) {
		for (int i = 0; i < taskAttributes.length; i++) {
			if (attribute.equals(taskAttributes[i])) {
				return attributeTypes[i];
			}
		}
		return -1;
	}


	public Task copyTasksVisible(String userId, Unit unitTree) {
		return copyTasksVisible(userId, unitTree, null);
	}


	/**
	 * Recomputes visibility from this task and copies only visible nodes; because
	 * calculateTasksVisible forces the root visible, the copy is never null when called on the
	 * root.
	 */
	public Task copyTasksVisible(String userId, Unit unitTree, String filter) {
		calculateTasksVisible(userId, unitTree, filter);
		return copyTasksVisibleRec(userId, unitTree);
	}

	/**
	 * Each visible node becomes a fresh Task with the same id and fields; invisible subtrees are
	 * dropped, and kept children are reattached through addChild so parent links and any root
	 * cache are rebuilt.
	 */
	private Task copyTasksVisibleRec(String userId, Unit unitTree) {
		if (!visible) {
			return null;
		}

		// Starting from "0" means the copy's root owns a cache while it is still detached, before
		// setAttributes replaces the id.
		Task t = new Task("0");
		t.setAttributes(this);
		for (int i = 0; i < children.size(); i++) {
			Task c = (Task) children.elementAt(i);
			Task copy = c.copyTasksVisibleRec(userId, unitTree);
			if (copy != null) {
				t.addChild(copy);
			}
		}
		return t;
	}


	private void showFilter(String userId, Unit unitTree, String filter, String currentDate) {
		if (isMatch(this, unitTree, filter, userId, currentDate)) {
			makeVisible();
		}

		for (int i = 0; i < children.size(); i++) {
			Task c = (Task) children.elementAt(i);
			c.showFilter(userId, unitTree, filter, currentDate);
		}
	}

	private void makeVisible() {
		visible = true;
		if (getParent() != null) {
			getParent().makeVisible();
		}
	}

	/**
	 * Adds this task's workLeft times the hourly cost of the unit named by assignedTo to the
	 * children's sums; a task whose assignee is not found adds nothing. With workLeft 10 and
	 * costPerHour 50 this task contributes 500.
	 */
	public double totalCostLeft(Unit unitTree) {
		double total = 0.0;
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			total += t.totalCostLeft(unitTree);
		}
		Unit unit = unitTree.findUnit(assignedTo);
		if (unit != null) {
			return total + workLeft * unit.costPerHour;
		}
		else {
			return total;
		}
	}

	/**
	 * Same as totalCostLeft but for workDone, so work done 4 at a rate of 50 adds 200 on top of
	 * the children's sums.
	 */
	public double totalCostDone(Unit unitTree) {
		double total = 0.0;
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			total += t.totalCostDone(unitTree);
		}
		Unit unit = unitTree.findUnit(assignedTo);
		if (unit != null) {
			return total + workDone * unit.costPerHour;
		}
		else {
			return total;
		}
	}


	/**
	 * The baseline field names another task whose workLeft is the budget, priced at the hourly
	 * cost of this task's assignee; both must resolve, otherwise this node adds nothing and only
	 * the children's sums remain.
	 */
	public double getBCWS(Unit unitTree) {
		double total = 0.0;
		Task baselineTask = getRoot().findTask(baseline);
		if (baselineTask != null) {
			Unit unit = unitTree.findUnit(assignedTo);
			if (unit != null) {
				// "Today" uses the day-only format, so an estCompletedDate in the same format
				// compares correctly, while an empty estCompletedDate is already counted as
				// reached.
				String currentDate = simpleDate.format(new Date());

				// BCWS: Budgeted Cost for Work Scheduled, the planned value of uncompleted
				// baseline tasks whose estimated completion date has been reached

				if ((baselineTask.status != baselineTask.STATUS_COMPLETED) && (baselineTask.estCompletedDate.compareTo(currentDate) <= 0)) {
					// With a baseline workLeft of 8 and a rate of 100, this node adds 800.
					double cost = baselineTask.workLeft * unit.costPerHour;
					total += cost;
				}
			}
		}

		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			total += t.getBCWS(unitTree);
		}

		return total;
	}

	public double getBCWP(Unit unitTree) {
		double total = 0.0;

		Task baselineTask = getRoot().findTask(baseline);
		if (baselineTask != null) {
			Unit unit = unitTree.findUnit(assignedTo);
			// Here a node contributes the baseline workLeft times this task's assignee rate when
			// this task is completed while its baseline task is not.
			if (unit != null) {
				// BCWP: Budgeted Cost for Work Performed, the planned value of completed tasks
				if ((baselineTask.status != baselineTask.STATUS_COMPLETED) && (status == STATUS_COMPLETED)) {
					double cost = baselineTask.workLeft * unit.costPerHour;
					total += cost;
				}
			}
		}

		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			total += t.getBCWP(unitTree);
		}

		return total;
	}

	/**
	 * Only completed tasks contribute, each with its own workDone at its assignee's rate; no
	 * baseline is needed here.
	 */
	public double getACWP(Unit unitTree) {
		double total = 0.0;

		Unit unit = unitTree.findUnit(assignedTo);
		if (unit != null) {
			// ACWP: Actual Cost of Work Performed, the actual cost of completed tasks

			if (status == STATUS_COMPLETED) {
				double cost = workDone * unit.costPerHour;
				total += cost;
			}
		}

		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			total += t.getACWP(unitTree);
		}

		return total;
	}

	/**
	 * Positive means more planned value has been earned than was scheduled; both sums walk the
	 * whole subtree.
	 */
	public double getSV(Unit unitTree) {
		return getBCWP(unitTree) - getBCWS(unitTree);
	}

	public double getCV(Unit unitTree) {
		return getBCWP(unitTree) - getACWP(unitTree);
	}

	/**
	 * With BCWP 800 and ACWP 1000 the index is 0.8; a zero ACWP returns 0.0 instead of dividing.
	 */
	public double getCPI(Unit unitTree) {
		double acwp = getACWP(unitTree);
		if (acwp == 0.0) {
			return 0.0;
		}
		return getBCWP(unitTree) / acwp;
	}

	/**
	 * A zero BCWS returns 0.0 instead of dividing, so "no schedule yet" and "nothing earned" both
	 * show as 0.
	 */
	public double getSPI(Unit unitTree) {
		double bcws = getBCWS(unitTree);
		if (bcws == 0.0) {
			return 0.0;
		}
		return getBCWP(unitTree) / bcws;
	}

	/**
	 * Sums the baseline workLeft at the assignee rate for every node whose baseline task exists
	 * and is not completed, without any date condition.
	 */
	public double getBAC(Unit unitTree) {
		double total = 0.0;
		Task baselineTask = getRoot().findTask(baseline);
		if (baselineTask != null) {
			Unit unit = unitTree.findUnit(assignedTo);
			if (unit != null) {
				if (baselineTask.status != Task.STATUS_COMPLETED) {
					double cost = baselineTask.workLeft * unit.costPerHour;
					total += cost;
				}
			}
		}

		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			total += t.getBAC(unitTree);
		}

		return total;
	}

	/**
	 * Estimate to complete is the budget minus earned value, and EAC adds it to the actual cost;
	 * each call recomputes all underlying sums.
	 */
	public double getETC(Unit unitTree) {
		return getBAC(unitTree) - getBCWP(unitTree);
	}

	public double getEAC(Unit unitTree) {
		return getACWP(unitTree) + getETC(unitTree);
	}

	/**
	 * Returns the earliest due date among this task and all its ancestors, compared as strings; a
	 * task with no due date uses a far-future sentinel string, so if nothing in the chain has a
	 * due date the sentinel itself is returned.
	 */
	public String getFirstExpirationDate() {
		String thisExpirationDate = "2999-01-01";
		if (!"".equals(dueDate)) {
			thisExpirationDate = dueDate;
		}

		if (getParent() == null) {
			return thisExpirationDate;
		}

		String parentExpirationDate = getParent().getFirstExpirationDate();
		if (thisExpirationDate.compareTo(parentExpirationDate) > 0) {
			return parentExpirationDate;
		}
		else {
			return thisExpirationDate;
		}
	}


	/**
	 * Preorder search for a type definition with the given name, skipping notThisTask, so a caller
	 * can detect a name already used by another template.
	 */
	public Task findTaskType(String taskTypeName, Task notThisTask) {
		if ((isVisibleTemplate == 1) && this.taskTypeName.equals(taskTypeName) && (this != notThisTask)) {
			return this;
		}

		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			Task foundTask = t.findTaskType(taskTypeName, notThisTask);
			if (foundTask != null) {
				return foundTask;
			}
		}
		return null;
	}

	/**
	 * done / (left + done) × 100, so 6 hours left and 2 done give 25.0; when both are zero the
	 * result is 0.0 instead of dividing by zero.
	 */
	private double percentComplete(double left, double done) {
		if (left + done == 0.0) {
			return 0.0;
		}
		return (done / (left + done)) * 100.0;
	}

	public double percentComplete() {
		return percentComplete(workLeft, workDone);
	}

	public double totalPercentComplete() {
		return percentComplete(totalWorkLeft(), totalWorkDone());
	}

	/**
	 * Climbs levelsUp parents and returns that task's title, or "" when the root is passed first;
	 * level 0 gives this task's own title, so parent_2_title is the grandparent's.
	 */
	private String parentTitle(int levelsUp) {
		if (levelsUp == 0) {
			return title;
		}
		else {
			Task parent = getParent();
			if (parent == null) {
				return "";
			}
			return parent.parentTitle(levelsUp - 1);
		}
	}


	/**
	 * True for plain tasks and plain folders, false for both template kinds.
	 */
	public boolean isTask() {
		if (objectType == OBJECT_TYPE_TASK || objectType == OBJECT_TYPE_FOLDER) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean isTemplate() {
		if (objectType==OBJECT_TYPE_TEMPLATE_TASK || objectType == OBJECT_TYPE_TEMPLATE_FOLDER) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean isFolder() {
		if (objectType==OBJECT_TYPE_FOLDER || objectType == OBJECT_TYPE_TEMPLATE_FOLDER) {
			return true;
		}
		else {
			return false;
		}
	}

	public String getRecommendedTaskType() {
		Task parent = getParent();
		return getRecommendedTaskType(parent);
	}

	/**
	 * A task with no parent gets the first type definition in the tree; otherwise the parent's
	 * allowed subtask list decides.
	 */
	public String getRecommendedTaskType(Task parent) {
		if (parent == null) {
			return getFirstTaskType();
		}
		return parent.getRecommendedSubtask();
	}

	/**
	 * Returns the first id in defaultSubtask that exists anywhere in the tree; when none does, or
	 * the split gives null, it falls back to the first type definition.
	 */
	public String getRecommendedSubtask() {
		Task root = getRoot();
		Vector v = PEUtil.splitString(defaultSubtask, ';');
		if (v == null) {
			return getFirstTaskType();
		}
		for (int i = 0; i < v.size(); i++) {
			String defaultSubtaskId = (String) v.elementAt(i);
			Task taskTypeTask = root.findTask(defaultSubtaskId);
			if (taskTypeTask != null) {
				return defaultSubtaskId;
			}
		}
		return getFirstTaskType();
	}

	public String getFirstTaskType() {
		return getFirstTaskType(getRoot());
	}

	/**
	 * Preorder search that returns the first node flagged as a type definition and does not
	 * descend into a definition's children; "" means the tree has none.
	 */
	public static String getFirstTaskType(Task t) {
		if (t.isVisibleTemplate == 1) {
			return t.id;
		}

		for (int i = 0; i < t.children.size(); i++) {
			Task child = (Task) t.children.elementAt(i);
			String firstTaskType = getFirstTaskType(child);
			if (!"".equals(firstTaskType)) {
				return firstTaskType;
			}
		}
		return "";
	}

	public String getAllTaskTypes() {
		return getAllTaskTypes(getRoot());
	}

	/**
	 * Collects the ids of type definitions in preorder, joined by ';', without descending into a
	 * definition's children; a folder holding definitions A and B followed by definition C yields
	 * "A;B;C".
	 */
	private String getAllTaskTypes(Task t) {
		String taskTypes = "";

		if (t.isVisibleTemplate == 1) {
			return t.id;
		}

		for (int i = 0; i < t.children.size(); i++) {
			Task child = (Task) t.children.elementAt(i);
			String allTaskTypes = getAllTaskTypes(child);
			if (!"".equals(taskTypes) && !"".equals(allTaskTypes)) {
				taskTypes += ';';
			}
			taskTypes += allTaskTypes;
		}
		return taskTypes;
	}

	/**
	 * Checks whether taskTypeId is listed in the defaultSubtask of this task's own type
	 * definition; a task whose type cannot be found accepts any subtype.
	 */
	public boolean isValidSubtype(String taskTypeId) {
		Task root = getRoot();
		Task taskTypeTask = root.findTask(taskType);
		if (taskTypeTask == null) {
			return true;
		}
		if (PEUtil.isMemberOfList(taskTypeTask.defaultSubtask, ';', taskTypeId)) {
			return true;
		}
		return false;
	}

	/**
	 * Preorder search on the wbs field, which this class never sets, so matches depend on values
	 * assigned elsewhere.
	 */
	public Task findTaskFromWbs(String wbs) {
		if (this.wbs.equals(wbs)) {
			return this;
		}
		for (int i = 0; i < this.children.size(); i++) {
			Task t = (Task) this.children.elementAt(i);
			Task foundTask = t.findTaskFromWbs(wbs);
			if (foundTask != null) {
				return foundTask;
			}
		}
		return null;
	}

	/**
	 * Preorder search on UID, with the first match winning like the other finders.
	 */
	public Task findTaskFromUID(String UID) {
		if (this.UID.equals(UID)) {
			return this;
		}
		for (int i = 0; i < this.children.size(); i++) {
			Task t = (Task) this.children.elementAt(i);
			Task foundTask = t.findTaskFromUID(UID);
			if (foundTask != null) {
				return foundTask;
			}
		}
		return null;
	}

	/**
	 * Fills two parallel arrays that must hold getNoAttributeValues() + 2 entries: slot 0 is the
	 * parent id, slot 1 the child order and slots 2 onward the stored attributes in
	 * basicAttributes order. It returns an error message for the first missing mapping, or null on
	 * success.
	 */
	private String fillColumnAndValues(Properties attributeMapping, String objectName, String[] columns, String[] values) {
		String parentIdName = attributeMapping.getProperty(objectName + ".parent_id");
		if (parentIdName == null) {
			return "No mapping for: " + objectName + ".parent_id";
		}
		columns[0] = parentIdName;

		String order = attributeMapping.getProperty(objectName + ".child_order");
		if (order == null) {
			return "No mapping for: " + objectName + ".child_order";
		}
		columns[1] = order;

		// A root stores "" for both parent id and order; a child stores its parent's id and its
		// index among the parent's children.
		Task parentTask = getParent();
		if (parentTask == null) {
			values[0] = "";
		}
		else {
			values[0] = parentTask.id;
		}

		if (parentTask == null) {
			values[1] = "";
		}
		else {
			int indexOrder = parentTask.getChildTaskIndex(id);
			// The index is written with PEUtil.toZeroString at width 4, so the stored order string
			// can be sorted to restore child order.
			values[1] = PEUtil.toZeroString(indexOrder, 4);
		}

		for (int i = 0; i < getNoAttributeValues(); i++) {
			// Null unit tree is enough because only stored attributes are requested; each value is
			// passed through PEUtil.encode, and setAttributes(ResultSet) reverses it with
			// PEUtil.unencode.
			String value = getAttributeValue(i, null);
			if (value == null) {
				values[i + 2] = "";
			}
			else {
				values[i + 2] = PEUtil.encode(value);
			}

			String columnName = attributeMapping.getProperty(objectName + "." + Task.basicAttributes[i]);
			if (columnName == null) {
				return "No mapping for: " + objectName + "." + Task.basicAttributes[i];
			}
			columns[i + 2] = columnName;
		}

		return null;
	}

	// doubles single quotes so the value can be used inside a quoted SQL literal
	private static String escapeSqlValue(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

	/**
	 * Returns either the UPDATE statement or a "No mapping for: " message in the same String, so
	 * callers must tell them apart by content.
	 */
	public String createSqlUpdate(Properties attributeMapping, String objectName) {
		String[] columns = new String[getNoAttributeValues() + 2];
		String[] values = new String[getNoAttributeValues() + 2];

		String error = fillColumnAndValues(attributeMapping, objectName, columns, values);
		if (error != null) {
			return error;
		}


		String table = attributeMapping.getProperty(objectName + ".table_name");
		if (table == null) {
			return "No mapping for: " + objectName + ".table_name";
		}

		String idColumnName = attributeMapping.getProperty(objectName + ".id");
		if (idColumnName == null) {
			return "No mapping for: " + objectName + ".id";
		}
		// The id is embedded as a quoted literal with single quotes doubled, so an id a'b becomes
		// 'a''b'.
		String where = idColumnName + "='" + escapeSqlValue(id) + "'";

		return SQLString.createUpdate(table, columns, values, where);
	}

	/**
	 * Builds an INSERT with the same columns and values as the update; like the update, a missing
	 * mapping returns the message text instead.
	 */
	public String createSqlInsert(Properties attributeMapping, String objectName) {
		String[] columns = new String[getNoAttributeValues() + 2];
		String[] values = new String[getNoAttributeValues() + 2];

		String error = fillColumnAndValues(attributeMapping, objectName, columns, values);
		if (error != null) {
			return error;
		}

		String table = attributeMapping.getProperty(objectName + ".table_name");
		if (table == null) {
			return "No mapping for: " + objectName + ".table_name";
		}

		return SQLString.createInsert(table, columns, values);
	}


	/**
	 * Defaults to ordering by the column mapped for updated_date, newest first.
	 */
	public String createSqlSelect(Properties attributeMapping, String objectName, String taskId) {
		return createSqlSelect(attributeMapping, objectName, taskId, "updated_date", false);
	}

	/**
	 * Selects the parent id, the child order and then every stored attribute, which is exactly the
	 * column layout setAttributes(ResultSet) reads by position. A null taskId selects all rows,
	 * and the sort column comes from the mapping of orderByField.
	 */
	public String createSqlSelect(Properties attributeMapping, String objectName, String taskId, String orderByField, boolean asc) {
		String[] columns = new String[getNoAttributeValues() + 2];

		String parentIdName = attributeMapping.getProperty(objectName + ".parent_id");
		if (parentIdName == null) {
			return "No mapping for: " + objectName + ".parent_id";
		}
		columns[0] = parentIdName;

		String childOrder = attributeMapping.getProperty(objectName + ".child_order");
		if (childOrder == null) {
			return "No mapping for: " + objectName + ".child_order";
		}
		columns[1] = childOrder;

		String order = attributeMapping.getProperty(objectName + "." + orderByField);
		if (order == null) {
			return "No mapping for: " + objectName + ".orderByField";
		}


		for (int i = 0; i < getNoAttributeValues(); i++) {
			String columnName = attributeMapping.getProperty(objectName + "." + Task.basicAttributes[i]);
			if (columnName == null) {
				return "No mapping for: " + objectName + "." + Task.basicAttributes[i];
			}
			columns[i + 2] = columnName;
		}

		String table = attributeMapping.getProperty(objectName + ".table_name");
		if (table == null) {
			return "No mapping for: " + objectName + ".table_name";
		}

		String idColumnName = attributeMapping.getProperty(objectName + ".id");
		if (idColumnName == null) {
			return "No mapping for: " + objectName + ".id";
		}

		String where = null;
		// With a task id, rows are restricted to that id as a quoted literal with single quotes
		// doubled.
		if (taskId != null) {
			where = idColumnName + "='" + escapeSqlValue(taskId) + "'";
		}

		String orderBy = order;
		if (!asc) {
			orderBy = orderBy + " desc";
		}

		return SQLString.createSelect(table, columns, where, orderBy);
	}

	/**
	 * Reads column 1 as parent id, column 2 as order and column i + 3 as the i-th stored
	 * attribute, so the query must follow createSqlSelect's column order. Any exception returns
	 * false, and fields set before the failure keep their new values.
	 */
	public boolean setAttributes(ResultSet rs, Properties attributeMapping, String objectName) {
		try {
			String parentId = rs.getString(1);
			String order = rs.getString(2);

			for (int i = 0; i < getNoAttributeValues(); i++) {
				String columnValueStr = rs.getString(i + 3);
				String columnValue = PEUtil.unencode(columnValueStr);
				String columnName = Task.basicAttributes[i];
				// Values pass through setAttributeValue, so each one is combined with the current
				// field by PEUtil.getNewValue.
				setAttributeValue(columnName, columnValue);
			}

			this.parentId = parentId;
			this.childOrder = order;

			return true;
		}
		catch (Exception e) {
			return false;
		}
	}


	/**
	 * Checks direct children only.
	 */
	public boolean isChild(String childId) {
		for (int i = 0; i < children.size(); i++) {
			Task child = (Task) children.elementAt(i);
			if (child.id.equals(childId)) {
				return true;
			}
		}
		return false;
	}

	public String getUniqueId() {
		return id;
	}

	public static String[] getBasicAttributes() {
		return Task.basicAttributes;
	}

	public static String[] getTaskAttributes() {
		return Task.taskAttributes;
	}

	public void updateTaskFromTemplate() {
		Task rootTask = getRoot();
		updateTaskFromTemplate(rootTask);
	}

	/**
	 * Non-template tasks take seven type-driven settings from their type definition; if the
	 * definition cannot be found, those settings are cleared, and templates are left unchanged.
	 */
	public void updateTaskFromTemplate(Task rootTask) {
		if ((isVisibleTemplate == 0) && (taskType != null)) {
			Task templateTask = rootTask.findTask(taskType);
			if (templateTask == null) {
				customMeta = "";
				visibleFields = "";
				defaultSubtask = "";
				validExpression = "";
				invalidMessage = "";
				onSave = "";
				onDelivery = "";
			}
			else {
				customMeta = templateTask.customMeta;
				visibleFields = templateTask.visibleFields;
				defaultSubtask = templateTask.defaultSubtask;
				validExpression = templateTask.validExpression;
				invalidMessage = templateTask.invalidMessage;
				onSave = templateTask.onSave;
				onDelivery = templateTask.onDelivery;
			}
		}
	}

	public void updateTasksFromTemplate() {
		Task rootTask = getRoot();
		updateTasksFromTemplate(rootTask);
	}

	/**
	 * Applies the template update to this task and every descendant, always resolving types from
	 * the given root.
	 */
	public void updateTasksFromTemplate(Task rootTask) {
		updateTaskFromTemplate(rootTask);
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			t.updateTasksFromTemplate(rootTask);
		}
	}

	public Vector getChildren() {
		return this.children;
	}

	/**
	 * Preorder search that matches an exact id or, through PEUtil.isSubstring, a title containing
	 * the text, and returns the first hit only.
	 */
	public Task searchTask(String searchText) {
		if (id.equals(searchText)) {
			return this;
		}
		if (PEUtil.isSubstring(title, searchText)) {
			return this;
		}
		for (int i = 0; i < children.size(); i++) {
			Task child = (Task) children.elementAt(i);
			Task found = child.searchTask(searchText);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Counts direct children; since uncompleted means any status other than completed, completed
	 * plus uncompleted always equals the number of children, and started children are a subset of
	 * the uncompleted ones.
	 */
	public int getNoCompletedChildren() {
		int count = 0;
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			if (t.status == Task.STATUS_COMPLETED) {
				count++;
			}
		}
		return count;
	}

	public int getNoUncompletedChildren() {
		int count = 0;
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			if (t.status != Task.STATUS_COMPLETED) {
				count++;
			}
		}
		return count;
	}

	public int getNoStartedChildren() {
		int count = 0;
		for (int i = 0; i < children.size(); i++) {
			Task t = (Task) children.elementAt(i);
			if (t.status == Task.STATUS_STARTED) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Builds one label per custom field slot from every type definition in this subtree; slots
	 * that no definition names stay null.
	 */
	public String[] getCustomNames() {
		String[] customNames = new String[NO_CUSTOM_FIELDS];
		getCustomNamesRec(this, customNames);
		return customNames;
	}

	/**
	 * A name is used only when it is non-blank and the definition lists "custom" + i in its
	 * visibleFields. Different names for the same slot are joined with " | ", and a name already
	 * contained in the slot's text, even as a substring, is skipped.
	 */
	private void getCustomNamesRec(Task t, String[] customNames) {
		if (t.isVisibleTemplate == 1) {
			Vector customProperties = PEUtil.parseCustomMeta(t.customMeta);
			for (int i = 0; i < customProperties.size(); i++) {
				Properties customProperty = (Properties) customProperties.elementAt(i);
				String name = customProperty.getProperty("name");
				if ((name != null) && !"".equals(name.trim()) && PEUtil.isMemberOfList(t.visibleFields, ';', "custom" + i)) {
					String trimmedName = name.trim();
					if ((customNames[i] == null) || (customNames[i].indexOf(trimmedName) == -1)) {
						if ((customNames[i] != null) && !"".equals(customNames[i])) {
							customNames[i] += " | " + trimmedName;
						}
						else {
							customNames[i] = trimmedName;
						}
					}
				}
			}
		}

		for (int i = 0; i < t.children.size(); i++) {
			Task child = (Task) t.children.elementAt(i);
			getCustomNamesRec(child, customNames);
		}
	}


	/**
	 * Field numbers at or above NO_CUSTOM_FIELDS return an empty Vector; otherwise options are
	 * gathered from the whole subtree.
	 */
	public Vector getCustomOptions(int customFieldNo) {
		Vector customOptions = new Vector();

		if (customFieldNo >= NO_CUSTOM_FIELDS) {
			return customOptions;
		}

		getCustomOptionsRec(this, customOptions, customFieldNo);
		return customOptions;
	}

	/**
	 * For each type definition where the field is an enum and visible, splits its options on ","
	 * and trims them; options from several definitions are appended in preorder with duplicates
	 * kept.
	 */
	private void getCustomOptionsRec(Task t, Vector customOptions, int customFieldNo) {
		if (t.isVisibleTemplate == 1) {
			Vector customProperties = PEUtil.parseCustomMeta(t.customMeta);
			Properties customProperty = (Properties) customProperties.elementAt(customFieldNo);
			String type = customProperty.getProperty("type");
			String options = customProperty.getProperty("options");
			if (FIELD_TYPE_ENUM.equals(type) && PEUtil.isMemberOfList(t.visibleFields, ';', "custom" + customFieldNo)) {
				Vector optionVector = PEUtil.splitString(options, ",");
				for (int i = 0; i < optionVector.size(); i++) {
					String option = (String) optionVector.elementAt(i);
					String trimmedOption = option.trim();
					customOptions.addElement(trimmedOption);
				}
			}
		}

		for (int i = 0; i < t.children.size(); i++) {
			Task child = (Task) t.children.elementAt(i);
			getCustomOptionsRec(child, customOptions, customFieldNo);
		}
	}


	/**
	 * Mirrors getAttributeValue's indexed chain but stops after predecessors, so only stored
	 * attributes can be set; derived or unknown names return false, and each value is merged
	 * through PEUtil.getNewValue with the current field.
	 */
	public boolean setAttributeValue(String attributeName, String value) {
		int i = 0;

		if (taskAttributes[i++].equals(attributeName)) {
			id = PEUtil.getNewValue(id, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			title = PEUtil.getNewValue(title, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			goalDescr = PEUtil.getNewValue(goalDescr, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			assignedBy = PEUtil.getNewValue(assignedBy, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			assignedTo = PEUtil.getNewValue(assignedTo, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			serial = PEUtil.getNewValue(serial, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			status = PEUtil.getNewValue(status, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			priority = PEUtil.getNewValue(priority, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			startedDate = PEUtil.getNewValue(startedDate, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			completedDate = PEUtil.getNewValue(completedDate, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			deliveryDate = PEUtil.getNewValue(deliveryDate, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			deliveryTime = PEUtil.getNewValue(deliveryTime, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			dueDate = PEUtil.getNewValue(dueDate, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			resultDescr = PEUtil.getNewValue(resultDescr, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			workLeft = PEUtil.getNewValue(workLeft, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			workDone = PEUtil.getNewValue(workDone, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			workDoneDetails = PEUtil.getNewValue(workDoneDetails, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			workLeftDetails = PEUtil.getNewValue(workLeftDetails, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			taskType = PEUtil.getNewValue(taskType, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			consult = PEUtil.getNewValue(consult, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			visibleTo = PEUtil.getNewValue(visibleTo, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			estStartedDate = PEUtil.getNewValue(estStartedDate, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			estCompletedDate = PEUtil.getNewValue(estCompletedDate, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			createdDate = PEUtil.getNewValue(createdDate, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			updatedDate = PEUtil.getNewValue(updatedDate, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			createdBy = PEUtil.getNewValue(createdBy, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			updatedBy = PEUtil.getNewValue(updatedBy, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			deliveredTo = PEUtil.getNewValue(deliveredTo, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			deliveredToDate = PEUtil.getNewValue(deliveredToDate, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			repeatMode = PEUtil.getNewValue(repeatMode, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			repeat = PEUtil.getNewValue(repeat, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			repeatEvery = PEUtil.getNewValue(repeatEvery, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			repeatInterval = PEUtil.getNewValue(repeatInterval, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			repeatAfter = PEUtil.getNewValue(repeatAfter, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			objectType = PEUtil.getNewValue(objectType, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			attachment = PEUtil.getNewValue(attachment, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			autoStart = PEUtil.getNewValue(autoStart, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			isVisibleTemplate = PEUtil.getNewValue(isVisibleTemplate, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom0 = PEUtil.getNewValue(custom0, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom1 = PEUtil.getNewValue(custom1, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom2 = PEUtil.getNewValue(custom2, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			defaultSubtask = PEUtil.getNewValue(defaultSubtask, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			taskTypeName = PEUtil.getNewValue(taskTypeName, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			baseline = PEUtil.getNewValue(baseline, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			autoStartIf = PEUtil.getNewValue(autoStartIf, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			autoCompleteIf = PEUtil.getNewValue(autoCompleteIf, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom3 = PEUtil.getNewValue(custom3, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom4 = PEUtil.getNewValue(custom4, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom5 = PEUtil.getNewValue(custom5, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom6 = PEUtil.getNewValue(custom6, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom7 = PEUtil.getNewValue(custom7, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom8 = PEUtil.getNewValue(custom8, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom9 = PEUtil.getNewValue(custom9, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom10 = PEUtil.getNewValue(custom10, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom11 = PEUtil.getNewValue(custom11, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom12 = PEUtil.getNewValue(custom12, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom13 = PEUtil.getNewValue(custom13, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom14 = PEUtil.getNewValue(custom14, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			customMeta = PEUtil.getNewValue(customMeta, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			timerAction = PEUtil.getNewValue(timerAction, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			timerNo = PEUtil.getNewValue(timerNo, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			timerInterval = PEUtil.getNewValue(timerInterval, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			timerAfter = PEUtil.getNewValue(timerAfter, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			visibleFields = PEUtil.getNewValue(visibleFields, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			validExpression = PEUtil.getNewValue(validExpression, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			invalidMessage = PEUtil.getNewValue(invalidMessage, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			repeatExpression = PEUtil.getNewValue(repeatExpression, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			deleteRepeatedTask = PEUtil.getNewValue(deleteRepeatedTask, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			onSave = PEUtil.getNewValue(onSave, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			onDelivery = PEUtil.getNewValue(onDelivery, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom15 = PEUtil.getNewValue(custom15, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom16 = PEUtil.getNewValue(custom16, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom17 = PEUtil.getNewValue(custom17, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom18 = PEUtil.getNewValue(custom18, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom19 = PEUtil.getNewValue(custom19, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom20 = PEUtil.getNewValue(custom20, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom21 = PEUtil.getNewValue(custom21, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom22 = PEUtil.getNewValue(custom22, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom23 = PEUtil.getNewValue(custom23, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom24 = PEUtil.getNewValue(custom24, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom25 = PEUtil.getNewValue(custom25, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom26 = PEUtil.getNewValue(custom26, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom27 = PEUtil.getNewValue(custom27, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom28 = PEUtil.getNewValue(custom28, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			custom29 = PEUtil.getNewValue(custom29, value);
		}
		else if (taskAttributes[i++].equals(attributeName)) {
			predecessors = PEUtil.getNewValue(predecessors, value);
		}
		else {
			return false;
		}

		return true;
	}

	/**
	 * The tasks code chooses the scope: 0 this task only, 1 direct children only, 2 this task and
	 * direct children, 3 all descendants but not this task, 4 this task and all descendants. A
	 * null assignedTo reassigns unconditionally; otherwise only tasks currently assigned to that
	 * id change.
	 */
	public void reassign(String currentUserId, String reassignTo, int tasks, String assignedTo) {
		if (tasks != 1 && tasks != 3) {
			if (assignedTo == null || this.assignedTo.equals(assignedTo)) {
				this.assignedTo = reassignTo;
				this.updatedDate = simpleDateTime.format(new Date());
				this.updatedBy = currentUserId;
			}
		}

		if (tasks != 0) {
			for (int i = 0; i < children.size(); i++) {
				Task child = (Task) children.elementAt(i);
				// Codes 3 and 4 recurse with 4 so each child also reassigns itself and its own
				// subtree; codes 1 and 2 handle only the direct children inline.
				if (tasks > 2) {
					child.reassign(currentUserId, reassignTo, 4, assignedTo);
				}
				else {
					if (assignedTo == null || child.assignedTo.equals(assignedTo)) {
						child.assignedTo = reassignTo;
						// Each reassigned task gets its own updated timestamp and the current user
						// as updater.
						child.updatedDate = simpleDateTime.format(new Date());
						child.updatedBy = currentUserId;
					}
				}
			}
		}
	}


	public static String[] getTaskAttributesId() {
		return taskAttributesId;
	}


	/**
	 * Replaces the value stored for one date in the workLeftDetails settings and writes the whole
	 * settings string back.
	 */
	public void setWorkLeftDetails(String date, double value) {
		Properties workLeftProperties = PEUtil.parseSettings(workLeftDetails);
		workLeftProperties.setProperty(date, PEUtil.double2String(value));
		workLeftDetails = PEUtil.createSettings(workLeftProperties);
	}

	/**
	 * Adds to the value stored for the date, starting from 0.0 when none exists, so 3.0 plus 2.5
	 * stores 5.5.
	 */
	public void increaseWorkLeftDetails(String date, double value) {
		Properties workLeftProperties = PEUtil.parseSettings(workLeftDetails);
		double currentValue = 0.0;
		String currentValueStr = workLeftProperties.getProperty(date);
		if (currentValueStr != null) {
			currentValue = PEUtil.string2Double(currentValueStr);
		}
		double newValue = currentValue + value;
		workLeftProperties.setProperty(date, PEUtil.double2String(newValue));
		workLeftDetails = PEUtil.createSettings(workLeftProperties);
	}

	/**
	 * Appends with ';' between entries, so adding b to "a" gives "a;b"; duplicates are not
	 * checked.
	 */
	public void addPredecessor(String id) {
		if (!"".equals(this.predecessors)) {
			this.predecessors += ';';
		}
		this.predecessors += id;
	}
}
