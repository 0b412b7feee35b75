package api;

/**
 * Factory class to create the required {@link ApiService} instance.
 */
public class ApiServiceFactory {

  /**
   * Type of {@link ApiService} implementation requested.
   */
  public ApiService create(int kind) {

    ApiService apiService;

    // Every kind, including 1 and any unknown value, returns a new ApiServiceImpl. Each call gets
    // its own instance.
    switch (kind) {
      case 1:
        apiService = new ApiServiceImpl();
        break;

      default:
          apiService = new ApiServiceImpl();
    }

    return apiService;
  }

}
