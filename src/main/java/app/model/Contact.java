package app.model;

/**
 * Plain holder in which every field is null until set. Nothing is checked, including the email
 * format.
 */
public class Contact {

    private String firstName;
    private String lastName;
    private String email;

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getEmail() {
        return email;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
