package pe;

// Interface for a class being able to store user settings
public interface ISettings
{
	// Returns a stored set of settings for this class in a string
	public String getSettings();
	// Sets the stored settings for this class to the supplied string
	public void setSettings(String settings);
	// Will return the id of the class, for example "task_list" or "tree".
	public String getSettingsId();
}
