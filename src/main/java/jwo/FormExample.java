package jwo;

/**
 * Example: a form whose link and button call services through the servlet at the given address.
 * Usage: FormExample [servlet-url [user-id [password]]]
 */
public class FormExample {

	public static Form createForm(String servletUrl, String userId, String password) {
		Form form = new Form();
		form.setTitle("Example form");
		form.add(new Label("Priorities and the root task", true));
		Link link = new Link(new Event(servletUrl + "getPriorities", userId, password));
		link.setGetLink(true);
		link.add(new Label("Priorities"));
		form.add(link);
		Button button = new Button("Root task");
		button.addClickEvent(new Event(servletUrl + "getTask", userId, password, "0"));
		form.add(button);
		return form;
	}

	public static void main(String[] args) {
		String url = args.length > 0 ? args[0] : "http://localhost:8080/";
		System.out.println(createForm(url, args.length > 1 ? args[1] : "1", args.length > 2 ? args[2] : "admin").toHtml());
	}
}
