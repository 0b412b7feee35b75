package app.repository;

/**
 * Hands out the repository that loads the users a task can be assigned to.
 */
public class RepositoryProvider {

    private UserRoleRepository repository;

    public UserRoleRepository getRepository() {
        if (repository == null) {
            repository = new UserRoleRepository();
        }
        return repository;
    }
}
