/*
 * Pairs a display label with any value; toString returns the label, so components rendering
 * entries by toString show it while callers read the value.
 */
package pe;

public class OptionItem
{
	private String visibleText;
	private Object value;

	OptionItem(String visibleText, Object value)
	{
		this.visibleText = visibleText;
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	public String getVisibleText()
	{
		return visibleText;
	}

	public void setValue(Object newValue)
	{
		value = newValue;
	}
	
	public void setVisibleText(String newVisibleText)
	{
		this.visibleText = newVisibleText;
	}
	
	public String toString()
	{
		return visibleText;
	}
}
