package app.common;

/**
 * Something a task can be created for or assigned through: a numeric id and its display label
 * (e.g. a tracking action's form id and its action verb, or a user's id and name).
 */
public interface UserInfo {

    long getId();

    String getLabel();
}
