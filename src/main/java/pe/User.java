/*
 * Holds one person in the unit tree, with their weekly working hours, exceptions to those hours,
 * notification flags and saved report settings. The same set of fields moves through four paths
 * that must stay aligned: setAttributes reads it from an XMLContainer, buildXML writes it back,
 * createSqlUpdateInsert turns it into an SQL row, and setFromHttpRequest overlays request
 * parameters. getWorkingHours combines the hours for the weekday with the nonWorkingDays rules
 * through adjustHours, and getWorkingWeek adds up seven such days. Report settings are kept as one
 * '#'-separated string that addReportSetting and updateReportSetting edit.
 */
package pe;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class User extends Unit {

    /**
     * Held in encrypted form: setPassword and getPassword encrypt and decrypt it, while assign,
     * setAttributes, buildXML and createSqlUpdateInsert copy the stored form unchanged.
     */
    private String password = "";
    public String jobTitle = "", description = "", email = "", loginId = "";
    /**
     * The tree renderer shows the online icon only when online equals 1. completedVisibleDays
     * starts at -1, which is also the default setAttributes uses when the attribute is absent.
     */
    public int type = 0, online = 0, notifyNewTask = 0, notifyByChangedTask = 0, notifyByStartedTask = 0,
            notifyByCompletedTask = 0, notifyWithAttachments = 0, notifyNewMessage = 0, notifyUpdatedMessage = 0,
            completedVisibleDays = -1;
    public String changeFlagDate = "";
    public String currentTaskId = "";
    public String reportSettings = "";
    /**
     * Hours for each weekday, looked up by getHoursWeekDay before nonWorkingDays adjusts them. The
     * defaults give a 40-hour week from Monday to Friday.
     */
    public double workMon = 8, workTue = 8, workWed = 8, workThu = 8, workFri = 8, workSat = 0, workSun = 0;
    /**
     * Uses the format described above the separator constants, and adjustHours parses it again on
     * every call.
     */
    public String nonWorkingDays = "";
    /**
     * Neither this nor selectedReportView is copied by assign or written to XML or SQL, so both
     * live only in this object.
     */
    private int selectedWebTab = 0;
    private int selectedReportView = 0;
    /**
     * The field starts at 0, which is TYPE_RESTRICTED, but setAttributes falls back to TYPE_NORMAL
     * when the XML has no type.
     */
    public static final int TYPE_RESTRICTED = 0;
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_ADMINISTRATOR = 2;
    //Non working days: entries separated by '#', each "from[:to]" optionally followed by "=<hours" (at most)
    //or "=>hours" (at least)
    public static final char NON_WORKING_DAYS_SEP = '#';
    public static final char NON_WORKING_DAYS_DATE_SEP = ':';
    public static final char NON_WORKING_DAYS_HOUR_SEP = '=';
    /**
     * The first character after '=' selects the rule, and adjustHours treats an entry with no '='
     * part as the '<' (at most) kind.
     */
    public static final String NON_WORKING_DAYS_MIN_STR = ">";
    public static final String NON_WORKING_DAYS_MAX_STR = "<";
    public static final String NON_WORKING_DAYS_DATE_SEP_STR = ":";
    public static final String NON_WORKING_DAYS_HOUR_SEP_STR = "=";
    public static final int WEB_TAB_YOUR_TASK_LIST = 0;
    public static final int WEB_TAB_TASK_SUMMARY = 0;
    public static final int WEB_TAB_NEW_MESSAGES = 1;
    public static final int WEB_TAB_OLD_MESSAGES = 2;
    public static final int WEB_TAB_HISTORY_LIST = 3;
    public static final int REPORT_VIEW_TABLE = 0;
    public static final int REPORT_VIEW_PIE = 1;
    public static final int REPORT_VIEW_BAR = 2;
    public static final int REPORT_VIEW_AREA = 3;
    public static final int REPORT_VIEW_LINE = 4;
    /**
     * Separates the entries of reportSettings, each of the form reportId?settings as built by
     * addReportSetting.
     */
    public static final char REPORT_SETTINGS_SEP = '#';
    /**
     * One instance is shared by all users, and SimpleDateFormat is not thread-safe, hence the
     * synchronized block around format in adjustHours. DayInterval.inInterval is given dates in
     * this yyyy-MM-dd form.
     */
    private static SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");

    User() {
    }

    User(User u) {
        assign(u);
    }

    User(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies the User-level fields after super.assign. costPerHour is not declared in this class
     * but is copied here too.
     */
    public void assign(User u) {
        super.assign(u);
        password = u.password;
        jobTitle = u.jobTitle;
        description = u.description;
        type = u.type;
        workMon = u.workMon;
        workTue = u.workTue;
        workWed = u.workWed;
        workThu = u.workThu;
        workFri = u.workFri;
        workSat = u.workSat;
        workSun = u.workSun;
        nonWorkingDays = u.nonWorkingDays;
        email = u.email;
        loginId = u.loginId;
        costPerHour = u.costPerHour;
        online = u.online;
        notifyNewTask = u.notifyNewTask;
        notifyByChangedTask = u.notifyByChangedTask;
        notifyByStartedTask = u.notifyByStartedTask;
        notifyByCompletedTask = u.notifyByCompletedTask;
        notifyNewMessage = u.notifyNewMessage;
        notifyUpdatedMessage = u.notifyUpdatedMessage;
        notifyWithAttachments = u.notifyWithAttachments;
        completedVisibleDays = u.completedVisibleDays;
        changeFlagDate = u.changeFlagDate;
        currentTaskId = u.currentTaskId;
        reportSettings = u.reportSettings;
    }

    /**
     * The encrypted result replaces the stored value, so getPassword must pass the same key string
     * to Crypto.decrypt to get the plain text back.
     */
    public void setPassword(String newPassword) {
        this.password = Crypto.encrypt("PASSWORD_KEY_PLACEHOLDER", newPassword);
    }

    public String getPassword() {
        return Crypto.decrypt("PASSWORD_KEY_PLACEHOLDER", password);
    }

    /**
     * Builds the user, and any user children below it, from the XML element at path.
     */
    User(XMLContainer xmlContainer, String path) {
        setAttributes(xmlContainer, path);
    }

    @Override
    public void setAttributes(XMLContainer xmlContainer, String path) {
        // A missing id gets a fresh GUID, so loading the same id-less XML twice yields units with
        // different ids.
        id = xmlContainer.getAttribute(path + ".id");

        if (id == null) {
            id = PEUtil.createGUID();
        }
        name = null2Empty(xmlContainer.getAttribute(path + ".name"));
        password = null2Empty(xmlContainer.getAttribute(path + ".password"));
        jobTitle = null2Empty(xmlContainer.getAttribute(path + ".job_title"));
        description = null2Empty(xmlContainer.getAttribute(path + ".description"));
        createdBy = null2Empty(xmlContainer.getAttribute(path + ".created_by"));
        createdDate = null2Empty(xmlContainer.getAttribute(path + ".created_date"));
        updatedBy = null2Empty(xmlContainer.getAttribute(path + ".updated_by"));
        updatedDate = null2Empty(xmlContainer.getAttribute(path + ".updated_date"));
        // Absent integer attributes fall back to the default passed in: TYPE_NORMAL for type, 0
        // for the flags and -1 for completedVisibleDays.
        type = string2Int(xmlContainer.getAttribute(path + ".type"), TYPE_NORMAL);
        workMon = PEUtil.string2Double(xmlContainer.getAttribute(path + ".work_mon"));
        workTue = PEUtil.string2Double(xmlContainer.getAttribute(path + ".work_tue"));
        workWed = PEUtil.string2Double(xmlContainer.getAttribute(path + ".work_wed"));
        workThu = PEUtil.string2Double(xmlContainer.getAttribute(path + ".work_thu"));
        workFri = PEUtil.string2Double(xmlContainer.getAttribute(path + ".work_fri"));
        workSat = PEUtil.string2Double(xmlContainer.getAttribute(path + ".work_sat"));
        workSun = PEUtil.string2Double(xmlContainer.getAttribute(path + ".work_sun"));
        nonWorkingDays = null2Empty(xmlContainer.getAttribute(path + ".non_working_days"));
        email = null2Empty(xmlContainer.getAttribute(path + ".email"));
        loginId = null2Empty(xmlContainer.getAttribute(path + ".login_id"));
        costPerHour = PEUtil.string2Double(xmlContainer.getAttribute(path + ".cost_per_hour"));
        online = string2Int(xmlContainer.getAttribute(path + ".online"), 0);
        notifyNewTask = string2Int(xmlContainer.getAttribute(path + ".notify_new_task"), 0);
        notifyByChangedTask = string2Int(xmlContainer.getAttribute(path + ".notify_by_changed_task"), 0);
        notifyByStartedTask = string2Int(xmlContainer.getAttribute(path + ".notify_by_started_task"), 0);
        notifyByCompletedTask = string2Int(xmlContainer.getAttribute(path + ".notify_by_completed_task"), 0);
        notifyNewMessage = string2Int(xmlContainer.getAttribute(path + ".notify_new_message"), 0);
        notifyUpdatedMessage = string2Int(xmlContainer.getAttribute(path + ".notify_updated_message"), 0);
        notifyWithAttachments = string2Int(xmlContainer.getAttribute(path + ".notify_with_attachments"), 0);
        completedVisibleDays = string2Int(xmlContainer.getAttribute(path + ".completed_visible_days"), -1);
        changeFlagDate = null2Empty(xmlContainer.getAttribute(path + ".change_flag_date"));
        currentTaskId = null2Empty(xmlContainer.getAttribute(path + ".current_task_id"));
        reportSettings = null2Empty(xmlContainer.getAttribute(path + ".report_settings"));
        // Only child components of type "user" are rebuilt, recursively through the XML
        // constructor, and children of any other type are skipped.
        Vector ch = xmlContainer.getInstanceComponents(path);

        for (int i = 0; i < ch.size(); i++) {
            String childPath = (String) ch.elementAt(i);
            String unitType = xmlContainer.getComponentType(childPath);

            if ("user".equals(unitType)) {
                addChild(new User(xmlContainer, childPath));
            }
        }
    }

    @Override
    protected XMLString buildXML(XMLString xml) {

        String[] attributes;
        // Names here and values filled below are matched by position. A new field must go at the
        // same index in both arrays, and setAttributes must read it back.
        attributes = new String[]{"id", "name", "password", "job_title", "description", "type", "work_mon",
                    "work_tue", "work_wed", "work_thu", "work_fri", "work_sat", "work_sun", "created_by", "created_date",
                    "updated_by", "updated_date", "non_working_days", "email", "login_id", "cost_per_hour", "online",
                    "notify_new_task", "notify_by_changed_task",
                    "notify_by_started_task", "notify_by_completed_task", "notify_new_message", "notify_updated_message",
                    "notify_with_attachments",
                    "completed_visible_days", "change_flag_date", "current_task_id", "report_settings"};
        String[] values = new String[attributes.length];
        int p = 0;

        values[p++] = id;
        values[p++] = name;
        values[p++] = password;
        values[p++] = jobTitle;
        values[p++] = description;
        values[p++] = int2String(type);
        values[p++] = PEUtil.double2String(workMon);
        values[p++] = PEUtil.double2String(workTue);
        values[p++] = PEUtil.double2String(workWed);
        values[p++] = PEUtil.double2String(workThu);
        values[p++] = PEUtil.double2String(workFri);
        values[p++] = PEUtil.double2String(workSat);
        values[p++] = PEUtil.double2String(workSun);
        values[p++] = createdBy;
        values[p++] = createdDate;
        values[p++] = updatedBy;
        values[p++] = updatedDate;
        values[p++] = nonWorkingDays;
        values[p++] = email;
        values[p++] = loginId;
        values[p++] = PEUtil.double2String(costPerHour);
        values[p++] = int2String(online);
        values[p++] = int2String(notifyNewTask);
        values[p++] = int2String(notifyByChangedTask);
        values[p++] = int2String(notifyByStartedTask);
        values[p++] = int2String(notifyByCompletedTask);
        values[p++] = int2String(notifyNewMessage);
        values[p++] = int2String(notifyUpdatedMessage);
        values[p++] = int2String(notifyWithAttachments);
        values[p++] = int2String(completedVisibleDays);
        values[p++] = changeFlagDate;
        values[p++] = currentTaskId;
        values[p++] = reportSettings;

        String element = "user";

        // A user with children becomes an open element wrapping each child's XML in child order,
        // while a childless user is written as one self-contained element.
        if (getChildrenVector().size() != 0) {
            xml.addStartElement(element, attributes, values);

            for (int i = 0; i < getChildrenVector().size(); i++) {
                Unit u = (Unit) getChildrenVector().elementAt(i);

                // Each child appends its own elements, recursing further down the tree.
                xml = u.buildXML(xml);
            }
            xml.addEndElement(element);
        } else {
            xml.addSingleLineElement(element, attributes, values);
        }

        return xml;
    }

    @Override
    public void setFromHttpRequest(HTTPRequest request) {
        super.setFromHttpRequest(request);
        // PEUtil.getNewValue recomputes each field from its current value and the matching request
        // parameter, after super has handled the fields of Unit.
        password = PEUtil.getNewValue(password, request.getParameter("password"));
        jobTitle = PEUtil.getNewValue(jobTitle, request.getParameter("job_title"));
        description = PEUtil.getNewValue(description, request.getParameter("description"));
        type = PEUtil.getNewValue(type, request.getParameter("type"));
        workMon = PEUtil.getNewValue(workMon, request.getParameter("work_mon"));
        workTue = PEUtil.getNewValue(workTue, request.getParameter("work_tue"));
        workWed = PEUtil.getNewValue(workWed, request.getParameter("work_wed"));
        workThu = PEUtil.getNewValue(workThu, request.getParameter("work_thu"));
        workFri = PEUtil.getNewValue(workFri, request.getParameter("work_fri"));
        workSat = PEUtil.getNewValue(workSat, request.getParameter("work_sat"));
        workSun = PEUtil.getNewValue(workSun, request.getParameter("work_sun"));
        nonWorkingDays = PEUtil.getNewValue(nonWorkingDays, request.getParameter("non_working_days"));
        email = PEUtil.getNewValue(email, request.getParameter("email"));
        loginId = PEUtil.getNewValue(loginId, request.getParameter("login_id"));
        costPerHour = PEUtil.getNewValue(costPerHour, request.getParameter("cost_per_hour"));
        online = PEUtil.getNewValue(online, request.getParameter("online"));
        notifyNewTask = PEUtil.getNewValue(notifyNewTask, request.getParameter("notify_new_task"));
        notifyByChangedTask = PEUtil.getNewValue(notifyByChangedTask, request.getParameter("notify_by_changed_task"));
        notifyByStartedTask = PEUtil.getNewValue(notifyByStartedTask, request.getParameter("notify_by_started_task"));
        notifyByCompletedTask = PEUtil.getNewValue(notifyByCompletedTask, request.getParameter("notify_by_completed_task"));
        notifyNewMessage = PEUtil.getNewValue(notifyNewMessage, request.getParameter("notify_new_message"));
        notifyUpdatedMessage = PEUtil.getNewValue(notifyUpdatedMessage, request.getParameter("notify_updated_message"));
        notifyWithAttachments = PEUtil.getNewValue(notifyWithAttachments, request.getParameter("notify_with_attachments"));
        completedVisibleDays = PEUtil.getNewValue(completedVisibleDays, request.getParameter("completed_visible_days"));
        changeFlagDate = PEUtil.getNewValue(changeFlagDate, request.getParameter("change_flag_date"));
        currentTaskId = PEUtil.getNewValue(currentTaskId, request.getParameter("current_task_id"));
        reportSettings = PEUtil.getNewValue(reportSettings, request.getParameter("report_settings"));
    }

    /**
     * Among these five kind checks, only isAUser answers true for a User.
     */
    @Override
    public boolean isAUnit() {
        return false;
    }

    @Override
    public boolean isAUser() {
        return true;
    }

    @Override
    public boolean isAUserRef() {
        return false;
    }

    @Override
    public boolean isAWorker() {
        return false;
    }

    @Override
    public boolean isAGroup() {
        return false;
    }

    /**
     * The weekday comes from a Calendar in the default time zone, then adjustHours applies every
     * nonWorkingDays entry that covers that date.
     */
    public double getWorkingHours(Date date) {
        double work, hoursWeekDay;
        Calendar c = Calendar.getInstance();

        c.setTime(date);

        hoursWeekDay = getHoursWeekDay(c.get(Calendar.DAY_OF_WEEK));
        work = adjustHours(date, hoursWeekDay);

        return work;
    }

    /**
     * Adds up seven consecutive days starting at date, not at the start of its calendar week, and
     * Calendar.add rolls over month and year ends. With default hours and no exceptions, any
     * starting day gives 8*5 = 40.
     */
    public double getWorkingWeek(Date date) {
        double work = 0;
        Date nextDate;
        Calendar c = Calendar.getInstance();

        c.setTime(date);

        for (int i = 0; i < 7; i++) {
            nextDate = c.getTime();
            work += getWorkingHours(nextDate);
            c.add(Calendar.DATE, 1);
        }
        return work;
    }

    /**
     * Maps Calendar's DAY_OF_WEEK constants to the per-day fields, and any other value yields 0.
     */
    private double getHoursWeekDay(int weekDay) {

        switch (weekDay) {
            case Calendar.SUNDAY:
                return workSun;
            case Calendar.MONDAY:
                return workMon;
            case Calendar.TUESDAY:
                return workTue;
            case Calendar.WEDNESDAY:
                return workWed;
            case Calendar.THURSDAY:
                return workThu;
            case Calendar.FRIDAY:
                return workFri;
            case Calendar.SATURDAY:
                return workSat;
        }
        return 0;
    }

    /**
     * Entries are applied in stored order, each one lowering or raising the running value, so
     * several covering entries combine. Example: with a base of 8, a covering entry from:to=<4
     * gives 4, and a later covering entry =>6 then raises it to 6.
     */
    private double adjustHours(Date date, double currentHours) {
        double adjustedHours;
        String fromDate, toDate, dateIntervalStr, currentDate, hours, strDate, minMax, minMaxAndHours;
        Vector dates, dateIntervalAndHours, dateInterval;
        DayInterval dayInterval;

        adjustedHours = currentHours;

        synchronized (simpleDate) {
            currentDate = simpleDate.format(date);
        }

        dates = PEUtil.splitString(nonWorkingDays, NON_WORKING_DAYS_SEP);

        for (int i = 0; i < dates.size(); i++) {
            strDate = (String) dates.elementAt(i);

            // Empty pieces, such as those from a trailing or doubled '#', are skipped.
            if (!"".equals(strDate)) {
                hours = null;
                dateIntervalStr = strDate;
                minMax = NON_WORKING_DAYS_MAX_STR;
                dateIntervalAndHours = PEUtil.splitString(strDate, NON_WORKING_DAYS_HOUR_SEP);

                // Only an entry that '=' splits into exactly two parts gets an explicit rule. Its
                // first character after '=' is the '<' or '>' marker, and the rest is the hour
                // count.
                if (dateIntervalAndHours.size() == 2) {
                    dateIntervalStr = (String) dateIntervalAndHours.elementAt(0);
                    minMaxAndHours = (String) dateIntervalAndHours.elementAt(1);
                    minMax = minMaxAndHours.substring(0, 1);
                    hours = minMaxAndHours.substring(1);
                }
                dateInterval = PEUtil.splitString(dateIntervalStr, NON_WORKING_DAYS_DATE_SEP);

                fromDate = (String) dateInterval.elementAt(0);
                toDate = null;

                // Without a ':' the entry names a single day, which is passed to DayInterval with
                // a null end.
                if (dateInterval.size() > 1) {
                    toDate = (String) dateInterval.elementAt(1);
                }
                dayInterval = new DayInterval(fromDate, toDate);
                if (dayInterval.inInterval(currentDate)) {
                    // '<' caps the hours: 8 with =<4 gives 4, while 2 stays 2. Any other marker,
                    // including '>', sets a floor instead.
                    if (minMax.equals(NON_WORKING_DAYS_MAX_STR)) {
                        double hoursDouble = PEUtil.string2Double(hours);
                        if (adjustedHours > hoursDouble) {
                            adjustedHours = hoursDouble;
                        }
                    } else {
                        double hoursDouble = PEUtil.string2Double(hours);
                        if (adjustedHours < hoursDouble) {
                            adjustedHours = hoursDouble;
                        }
                    }
                }
            }
        }
        return adjustedHours;
    }

    @Override
    public String createSqlUpdateInsert(Properties attributeMapping, boolean update) {
        String[] attributes;
        String[] values;
        Unit parent;
        String parentString = "";
        int index = 0;
        int p = 0;

        // Same order as in buildXML, with unit_type, parent_id and child_order in front, and names
        // and values must stay aligned by index.
        attributes = new String[]{"unit_type", "parent_id", "child_order", "id", "name", "password", "job_title", "description", "type", "work_mon",
                    "work_tue", "work_wed", "work_thu", "work_fri", "work_sat", "work_sun", "created_by", "created_date",
                    "updated_by", "updated_date", "non_working_days", "email", "login_id", "cost_per_hour", "online",
                    "notify_new_task", "notify_by_changed_task",
                    "notify_by_started_task", "notify_by_completed_task", "notify_new_message", "notify_updated_message",
                    "notify_with_attachments",
                    "completed_visible_days", "change_flag_date", "current_task_id", "report_settings"};
        values = new String[attributes.length];

        // A user with no parent gets an empty parent_id and a child_order built from index 0.
        parent = getParentUnit();
        if (parent != null) {
            parentString = parent.id;
            index = parent.getChildIndex(this.id);
        }

        values[p++] = "user";
        values[p++] = parentString;
        // The user's position among its parent's children is passed to PEUtil.toZeroString with
        // width 4 to form the stored order value.
        values[p++] = PEUtil.toZeroString(index, 4);
        values[p++] = id;
        values[p++] = name;
        values[p++] = password;
        values[p++] = jobTitle;
        values[p++] = description;
        values[p++] = int2String(type);
        values[p++] = PEUtil.double2String(workMon);
        values[p++] = PEUtil.double2String(workTue);
        values[p++] = PEUtil.double2String(workWed);
        values[p++] = PEUtil.double2String(workThu);
        values[p++] = PEUtil.double2String(workFri);
        values[p++] = PEUtil.double2String(workSat);
        values[p++] = PEUtil.double2String(workSun);
        values[p++] = createdBy;
        values[p++] = createdDate;
        values[p++] = updatedBy;
        values[p++] = updatedDate;
        values[p++] = nonWorkingDays;
        values[p++] = email;
        values[p++] = loginId;
        values[p++] = PEUtil.double2String(costPerHour);
        values[p++] = int2String(online);
        values[p++] = int2String(notifyNewTask);
        values[p++] = int2String(notifyByChangedTask);
        values[p++] = int2String(notifyByStartedTask);
        values[p++] = int2String(notifyByCompletedTask);
        values[p++] = int2String(notifyNewMessage);
        values[p++] = int2String(notifyUpdatedMessage);
        values[p++] = int2String(notifyWithAttachments);
        values[p++] = int2String(completedVisibleDays);
        values[p++] = changeFlagDate;
        values[p++] = currentTaskId;
        values[p++] = reportSettings;

        // The flag chooses between the inherited UPDATE and INSERT builders, and attributeMapping
        // is passed to them unchanged.
        if (update) {
            return createSqlUpdateGeneral(attributeMapping, attributes, values);
        } else {
            return createSqlInsertGeneral(attributeMapping, attributes, values);
        }
    }

    public int getSelectedWebTab() {
        return selectedWebTab;
    }

    public void setSelectedWebTab(int selectedWebTab) {
        this.selectedWebTab = selectedWebTab;
    }

    public int getSelectedReportView() {
        return selectedReportView;
    }

    public void setSelectedReportView(int selectedReportView) {
        this.selectedReportView = selectedReportView;
    }

    /**
     * Appends reportId?settings, with '#' in front only when something is already stored. Example:
     * an empty string with id r1 gives r1?..., and adding r2 afterwards gives r1?...#r2?....
     */
    public void addReportSetting(String reportId, Properties setting) {
        String reportSettings;

        if (!"".equals(this.reportSettings)) {
            reportSettings = this.reportSettings;
            this.reportSettings = reportSettings + REPORT_SETTINGS_SEP;
        }

        reportSettings = this.reportSettings;
        this.reportSettings = reportSettings + reportId + "?" +
                PEUtil.createSettings(setting);
    }

    /**
     * Rebuilds reportSettings from its '#'-separated entries in the same order. The entry at
     * position reportSettingNo, counted from 0, keeps its id before '?' and gets the new settings,
     * and all other entries are copied unchanged. A position past the last entry leaves the
     * content as it was.
     */
    public void updateReportSetting(int reportSettingNo, Properties newSetting) {
        String reportSettings, reportSettingsString;
        Vector allReportSettings = PEUtil.splitString(this.reportSettings, REPORT_SETTINGS_SEP);

        // Cleared because the loop rebuilds the string in place. The non-empty test below then
        // means "not the first entry written", so no leading '#' appears.
        this.reportSettings = "";

        for (int i = 0; i < allReportSettings.size(); i++) {
            if (i == reportSettingNo) {
                if (!"".equals(this.reportSettings)) {
                    reportSettings = this.reportSettings;
                    this.reportSettings = reportSettings + REPORT_SETTINGS_SEP;
                }

                Vector reportValue = PEUtil.splitString((String) allReportSettings.elementAt(i), '?');

                reportSettings = this.reportSettings;
                this.reportSettings = reportSettings + (String) reportValue.elementAt(0) +
                        "?" + PEUtil.createSettings(newSetting);
            } else {
                if (!"".equals(this.reportSettings)) {
                    reportSettings = this.reportSettings;
                    this.reportSettings = reportSettings + REPORT_SETTINGS_SEP;
                }

                reportSettingsString = (String) allReportSettings.elementAt(i);

                reportSettings = this.reportSettings;
                this.reportSettings = reportSettings + reportSettingsString;
            }
        }
    }
}
