/*
 * Holds the values for one server call: a service, a user id and password, string parameters and
 * two stylesheet names. All fields are public and can be changed after construction. Each
 * constructor fills the first few fields in order and leaves the rest at their initial values.
 * Button, Link, ImageButton, ListItem and Form hand an Event to createEventCall or
 * createGetEventCall to build an onClick handler, href or form action.
 */
package jwo;

/**
 * Contains all informations necessary to create an URL that calls a servlet and
 * its method.
 */
public class Event
{

  /**
   * These three have no default and are taken by every constructor, so a null argument stays null.
   */
  public String service;
  public String userId;
  public String password;
  /**
   * Parameters start as "", so a slot no constructor sets is never null; param7 and param8 are set
   * by no constructor and change only by direct assignment.
   */
  public String param1 = "";
  public String param2 = "";
  public String param3 = "";
  public String param4 = "";
  public String param5 = "";
  public String param6 = "";
  public String param7 = "";
  public String param8 = "";

  public String stylesheet = "";
  public String errorStylesheet = "";

  public Event(String service, String userId, String password)
  {
    this.service = service;
    this.userId = userId;
    this.password = password;
  }

  public Event(String service, String userId, String password, String param1)
  {
    this.service = service;
    this.userId = userId;
    this.password = password;
    this.param1 = param1;
  }

  public Event(String service, String userId, String password, String param1, String param2)
  {
    this.service = service;
    this.userId = userId;
    this.password = password;
    this.param1 = param1;
    this.param2 = param2;
  }

  public Event(String service, String userId, String password, String param1, String param2, String param3)
  {
    this.service = service;
    this.userId = userId;
    this.password = password;
    this.param1 = param1;
    this.param2 = param2;
    this.param3 = param3;
  }

  public Event(String service, String userId, String password, String param1, String param2, String param3, String param4)
  {
    this.service = service;
    this.userId = userId;
    this.password = password;
    this.param1 = param1;
    this.param2 = param2;
    this.param3 = param3;
    this.param4 = param4;
  }

  public Event(String service, String userId, String password, String param1, String param2, String param3, String param4, String param5)
  {
    this.service = service;
    this.userId = userId;
    this.password = password;
    this.param1 = param1;
    this.param2 = param2;
    this.param3 = param3;
    this.param4 = param4;
    this.param5 = param5;
  }

  /**
   * With ten string arguments this overload is chosen: the last two go to stylesheet and
   * errorStylesheet, and param6 stays "".
   */
  public Event(String service, String userId, String password, String param1, String param2, String param3, String param4, String param5,
      String stylesheet, String errorStylesheet)
  {
    this.service = service;
    this.userId = userId;
    this.password = password;
    this.param1 = param1;
    this.param2 = param2;
    this.param3 = param3;
    this.param4 = param4;
    this.param5 = param5;
    this.stylesheet = stylesheet;
    this.errorStylesheet = errorStylesheet;
  }

  /**
   * With eleven string arguments the ninth fills param6 and the last two still go to the
   * stylesheets.
   */
  public Event(String service, String userId, String password, String param1, String param2, String param3, String param4, String param5,
      String param6, String stylesheet, String errorStylesheet)
  {
    this.service = service;
    this.userId = userId;
    this.password = password;
    this.param1 = param1;
    this.param2 = param2;
    this.param3 = param3;
    this.param4 = param4;
    this.param5 = param5;
    this.param6 = param6;
    this.stylesheet = stylesheet;
    this.errorStylesheet = errorStylesheet;
  }

}
