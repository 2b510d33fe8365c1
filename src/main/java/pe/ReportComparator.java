/*
 * Orders reports alphabetically by name, ignoring case, so ReportContainer.sort can order its list
 * with Collections.sort.
 */
package pe;

import java.util.Comparator;

public class ReportComparator implements Comparator {

  ReportComparator() {
  }

  public int compare(Object o1, Object o2) {
    Report reportA = (Report) o1;
    Report reportB = (Report) o2;

    // Lowercasing both names puts "alpha" before "Beta", which a plain compareTo would reverse.
    String nameA = reportA.getName().toLowerCase();
    String nameB = reportB.getName().toLowerCase();
    return nameA.compareTo(nameB);
  }

  @Override
  public boolean equals(Object o) {
    return false;
  }

}
