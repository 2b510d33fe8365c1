package pe;

/**
 * Id and updated date of one database row. Checked marks a row still present in memory.
 */
public class DatabaseRowItem {
	private String id;
	private String updatedDate;
	private boolean checked = false;

	public DatabaseRowItem(String id, String updatedDate) {
		this.id = id;
		this.updatedDate = updatedDate;
	}

	public String getId() {
		return id;
	}

	public String getUpdatedDate() {
		return updatedDate;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
