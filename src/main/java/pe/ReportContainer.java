package pe;

import java.util.Collections;
import java.util.Vector;

/**
 * Holds reports in insertion order until sort() reorders them.
 */
public class ReportContainer {

  private Vector reports = new Vector();

  ReportContainer() {
  }

  public void readXml(XMLContainer xmlContainer) {
    // Each child path under report_list becomes one Report. Reports are appended, and entries
    // already held are kept.
    Vector ch = xmlContainer.getInstanceComponents("report_list");

    for (int i = 0; i < ch.size(); i++) {
      String childPath = (String) ch.elementAt(i);
      Report r = new Report(xmlContainer, childPath);
      reports.add(r);
    }
  }

  /** This method is used to return all of the reports in XML form.
  */
  public XMLString toXML() {
    XMLString xml = new XMLString();
    return buildXML( xml, null, null );
  }

  /** This method is used to return in XML form just those reports
   *  that were created by the user or are visible to a unit list
   *  the user is a member of. */
  public XMLString toXML(Unit unitTree, String userId) {
    XMLString xml = new XMLString();
    return buildXML( xml, unitTree, userId );
  }

  /** Build an XML string listing all of the reports
   *  that can be accessed by the user represented by userId.
  */
  private XMLString buildXML(XMLString xml, Unit unitTree, String userId) {

    xml.addStartElement("report_list", null, null);
    Vector userReports = getReports(unitTree, userId);

    for (int i = 0; i < userReports.size(); i++) {
      Report r = (Report) userReports.elementAt(i);
      xml = r.buildXML(xml);
    }
    xml.addEndElement("report_list");
    return xml;
  }  // End buildXML()


  /**
   * Returns the stored vector itself, so changes made through it change this container.
   */
  public Vector getReports() {
    return reports;
  }


  /**  This routine returns the vector of reports that the
   *   user represented by userId can view.
  */
  public Vector getReports(Unit unitTree, String userId){

    Vector userReports = new Vector();
    for (int i = 0; i < reports.size(); i++) {
      Report r = (Report) reports.elementAt(i);
      // Without a unit tree or user, every report is included
      if ( unitTree == null || userId == null ) {
        userReports.add( r );
      }
      else {
        // Check if created by the user or visible to one of the user's units
        if ( r.getCreatedBy().equals( userId ) ||
             PEUtil.isUserMemberOfUnitList( unitTree, userId, r.getVisibleTo() ) != false
           )
        {
          userReports.add( r );
        }
      }
    }
    return userReports;
  }

  /**
   * Keeps the given vector itself as the report list.
   */
  public void setReports(Vector reportVector) {
    reports = reportVector;
  }


  public Report getReport(String reportId) {
    for (int i = 0; i < reports.size(); i++) {
      Report r = (Report) reports.elementAt(i);
      // reportId must not be null. The first report with a matching id wins.
      if (reportId.equals(r.getId()))
        return r;
    }
    return null;
  }


  public Report getReportFromName( String reportName ) {
    for (int i = 0; i < reports.size(); i++) {
      Report r = (Report) reports.elementAt(i);
      // Exact, case-sensitive match, unlike the case-insensitive ordering used by sort().
      if (reportName.equals(r.getName()))
        return r;
    }
    return null;
  }


  public void addReport(Report report) {
    reports.add(report);
  }


  public boolean deleteReport(String reportId) {
    for (int i = 0; i < reports.size(); i++) {
      Report r = (Report) reports.elementAt(i);
      if (reportId.equals(r.getId())) {
        // Removes only the first report with this id.
        reports.remove(i);
        return true;
      }
    }
    return false;
  }


  public void sort() {
    ReportComparator c = new ReportComparator();
    // Reorders the stored vector in place.
    Collections.sort(reports, c);
  }

}
