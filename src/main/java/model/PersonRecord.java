package model;

/**
 * A record of the catalogue that a visitor can mark (events and the like)
 */
public abstract class PersonRecord {
}
