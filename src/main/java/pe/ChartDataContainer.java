/*
 * Sums numeric values into a two-level table keyed by a y value and then by a group value, for
 * later reading as chart data. addValue adds each value to the total already stored for its pair,
 * the getters copy keys into new Vectors in Hashtable order, not insertion order, and a pair that
 * was never added reads as 0. The accumulated flag is only stored and returned.
 */
package pe;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ChartDataContainer
{    
    private Hashtable yaxis;
    private boolean accumulated = false;    
    
    ChartDataContainer()
    {
        yaxis = new Hashtable();
    }
    
    /**
     * Adds to any existing total, so adding 2 and then 3 for the same pair makes getValue return
     * 5; a null key makes Hashtable throw NullPointerException.
     */
    public void addValue(String yValue, String groupValue, double value)
    {
        Hashtable group = (Hashtable) yaxis.get(yValue);
        if (group == null) {
            group = new Hashtable();            
            yaxis.put(yValue,group);            
            group.put(groupValue, new Double(value));            
        } else {
            Double currentValue = (Double) group.get(groupValue);
            if (currentValue == null) {
                group.put(groupValue, new Double(value)); 
            } else {
                group.put(groupValue, new Double(currentValue.doubleValue() + value)); 
            }
        }        
    }
    
    public Vector getYValues()
    {
        Vector yvalues = new Vector();        
        
        Enumeration enu = yaxis.keys();
        
        while (enu.hasMoreElements()) {
            yvalues.add((String)enu.nextElement());
        }
        
        return yvalues;
    }    
    
    /**
     * An unknown y value yields an empty Vector, never null.
     */
    public Vector getGroupValues(String yValue)
    {
        Vector groupValues = new Vector();        
        
        Hashtable group = (Hashtable) yaxis.get(yValue);
        if (group == null) {
            return groupValues;
        }       
        Enumeration enu = group.keys();
        
        while (enu.hasMoreElements()) {
            groupValues.add((String)enu.nextElement());
        }
        
        return groupValues;
    }  
    
    /**
     * Returns 0 both for an unknown y value and for an unknown group within a known one.
     */
    public double getValue(String yValue, String groupValue)
    {
        Hashtable group = (Hashtable) yaxis.get(yValue);
        
        if (group == null)
            return 0;
        
        Double groupDoubleValue = (Double) group.get(groupValue);
        if (groupDoubleValue == null)
            return 0;
        else
            return (groupDoubleValue).doubleValue();
    }

    public boolean isAccumulated() {
        return accumulated;
    }

    public void setAccumulated(boolean accumulated) {
        this.accumulated = accumulated;
    }
}
