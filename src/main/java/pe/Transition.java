package pe;

/**
 * A custom field transition "action:from,to,units": the action moves the field from one option
 * to another and is allowed for the units (ids separated by ';').
 */
public class Transition {
	private String action;
	private String fromOption;
	private String toOption;
	private String units;

	public Transition(String action, String fromOption, String toOption, String units) {
		this.action = action;
		this.fromOption = fromOption;
		this.toOption = toOption;
		this.units = units;
	}

	public String getAction() {
		return action;
	}

	public String getFromOption() {
		return fromOption;
	}

	public String getToOption() {
		return toOption;
	}

	public String getUnits() {
		return units;
	}
}
