package pe;

/**
 * Declares updateDialog, which returns a boolean result, and storeProperties.
 */
public interface IProjectDialog
{
	boolean updateDialog();
	void storeProperties();
}
