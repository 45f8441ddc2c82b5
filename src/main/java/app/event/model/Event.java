package app.event.model;

import model.PersonRecord;

/**
 * An event of the catalogue
 */
public class Event extends PersonRecord {
}
