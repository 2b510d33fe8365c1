/*
 * Keeps an item count and a total and returns their truncated integer mean, or zero when the count
 * is zero.
 */
package pe;

public class Average {
    public int nr;
    public int total;
    
    Average(int nr, int total)
    {
        this.nr = nr;
        this.total = total;
    }
    
    public int getAverage()
    {
        if(nr == 0)
            return 0;
        return total / nr;
    }
}
