-- Tables for settings/database_mapping.properties, for PostgreSQL and MariaDB alike.
-- Every value is stored URL-encoded as text (cut at 4000 characters).

CREATE TABLE task (
	id VARCHAR(255) PRIMARY KEY, parent_id TEXT, child_order TEXT, title TEXT, goal_descr TEXT, assigned_by TEXT, assigned_to TEXT, serial TEXT,
	status TEXT, priority TEXT, started_date TEXT, completed_date TEXT, delivery_date TEXT, delivery_time TEXT, due_date TEXT, result_descr TEXT,
	work_left TEXT, work_done TEXT, work_done_details TEXT, work_left_details TEXT, task_type TEXT, consult TEXT, visible_to TEXT, est_started_date TEXT,
	est_completed_date TEXT, created_date TEXT, updated_date TEXT, created_by TEXT, updated_by TEXT, delivered_to TEXT, delivered_to_date TEXT, repeat_mode TEXT,
	repeat_value TEXT, repeat_every TEXT, repeat_interval TEXT, repeat_after TEXT, object_type TEXT, attachment TEXT, auto_start TEXT, is_visible_template TEXT,
	custom0 TEXT, custom1 TEXT, custom2 TEXT, default_subtask TEXT, task_type_name TEXT, baseline TEXT, auto_start_if TEXT, auto_complete_if TEXT,
	custom3 TEXT, custom4 TEXT, custom5 TEXT, custom6 TEXT, custom7 TEXT, custom8 TEXT, custom9 TEXT, custom10 TEXT,
	custom11 TEXT, custom12 TEXT, custom13 TEXT, custom14 TEXT, custom_meta TEXT, timer_action TEXT, timer_no TEXT, timer_interval TEXT,
	timer_after TEXT, visible_fields TEXT, valid_expression TEXT, invalid_message TEXT, repeat_expression TEXT, delete_repeated_task TEXT, on_save TEXT, on_delivery TEXT,
	custom15 TEXT, custom16 TEXT, custom17 TEXT, custom18 TEXT, custom19 TEXT, custom20 TEXT, custom21 TEXT, custom22 TEXT,
	custom23 TEXT, custom24 TEXT, custom25 TEXT, custom26 TEXT, custom27 TEXT, custom28 TEXT, custom29 TEXT, predecessors TEXT
);

CREATE TABLE history_task (
	id VARCHAR(255), parent_id TEXT, child_order TEXT, title TEXT, goal_descr TEXT, assigned_by TEXT, assigned_to TEXT, serial TEXT,
	status TEXT, priority TEXT, started_date TEXT, completed_date TEXT, delivery_date TEXT, delivery_time TEXT, due_date TEXT, result_descr TEXT,
	work_left TEXT, work_done TEXT, work_done_details TEXT, work_left_details TEXT, task_type TEXT, consult TEXT, visible_to TEXT, est_started_date TEXT,
	est_completed_date TEXT, created_date TEXT, updated_date TEXT, created_by TEXT, updated_by TEXT, delivered_to TEXT, delivered_to_date TEXT, repeat_mode TEXT,
	repeat_value TEXT, repeat_every TEXT, repeat_interval TEXT, repeat_after TEXT, object_type TEXT, attachment TEXT, auto_start TEXT, is_visible_template TEXT,
	custom0 TEXT, custom1 TEXT, custom2 TEXT, default_subtask TEXT, task_type_name TEXT, baseline TEXT, auto_start_if TEXT, auto_complete_if TEXT,
	custom3 TEXT, custom4 TEXT, custom5 TEXT, custom6 TEXT, custom7 TEXT, custom8 TEXT, custom9 TEXT, custom10 TEXT,
	custom11 TEXT, custom12 TEXT, custom13 TEXT, custom14 TEXT, custom_meta TEXT, timer_action TEXT, timer_no TEXT, timer_interval TEXT,
	timer_after TEXT, visible_fields TEXT, valid_expression TEXT, invalid_message TEXT, repeat_expression TEXT, delete_repeated_task TEXT, on_save TEXT, on_delivery TEXT,
	custom15 TEXT, custom16 TEXT, custom17 TEXT, custom18 TEXT, custom19 TEXT, custom20 TEXT, custom21 TEXT, custom22 TEXT,
	custom23 TEXT, custom24 TEXT, custom25 TEXT, custom26 TEXT, custom27 TEXT, custom28 TEXT, custom29 TEXT, predecessors TEXT
);

CREATE TABLE unit (
	id VARCHAR(255) PRIMARY KEY, unit_type TEXT, parent_id TEXT, child_order TEXT, name TEXT, created_by TEXT, created_date TEXT, updated_by TEXT,
	updated_date TEXT, description TEXT, password TEXT, job_title TEXT, type TEXT, work_mon TEXT, work_tue TEXT, work_wed TEXT,
	work_thu TEXT, work_fri TEXT, work_sat TEXT, work_sun TEXT, non_working_days TEXT, email TEXT, login_id TEXT, cost_per_hour TEXT,
	online TEXT, notify_new_task TEXT, notify_by_changed_task TEXT, notify_by_started_task TEXT, notify_by_completed_task TEXT, notify_new_message TEXT, notify_updated_message TEXT, notify_with_attachments TEXT,
	completed_visible_days TEXT, user_id TEXT, change_flag_date TEXT, current_task_id TEXT, report_settings TEXT
);

CREATE TABLE report (
	id VARCHAR(255) PRIMARY KEY, name TEXT, description TEXT, stylesheet TEXT, created_date TEXT, created_by TEXT, visible_columns TEXT, search_expr TEXT,
	sort_type TEXT, sort_up TEXT, second_sort_type TEXT, second_sort_up TEXT, visible_to TEXT, group_count TEXT, group_field TEXT, yaxis_field TEXT
);

CREATE TABLE message (
	id VARCHAR(255) PRIMARY KEY, to_list TEXT, message TEXT, created_date TEXT, created_by TEXT, updated_date TEXT, updated_by TEXT, read_by TEXT
);
