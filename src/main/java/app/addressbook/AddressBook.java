package app.addressbook;

/**
 * The page type of the address book; it stands for the page in the positioning preferences
 */
public class AddressBook {
}
