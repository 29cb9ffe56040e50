/*
 * Decides whether a generation runs as a paid job or as a development mock, and runs the matching
 * callback.
 */
package ke.ric.generation;

import java.util.Optional;

public final class DevelopmentGenerationPolicy {

  private DevelopmentGenerationPolicy() {
  }

  public static boolean mockAllowed(boolean developmentConfigured, boolean hasAdminPermission) {

    return developmentConfigured && hasAdminPermission;
  }

  public enum ExecutionMode {

    PAID, DEVELOPMENT_MOCK
  }

  /**
   * Plain requests are always paid. A debug or mock request needs both development configuration
   * and admin permission; otherwise the result is empty.
   */
  public static Optional<ExecutionMode> executionMode(boolean debugRequested, boolean mockRequested, boolean developmentConfigured, boolean hasAdminPermission) {

    if (!debugRequested && !mockRequested) {

      return Optional.of(ExecutionMode.PAID);
    }
    return mockAllowed(developmentConfigured, hasAdminPermission)
        ? Optional.of(ExecutionMode.DEVELOPMENT_MOCK)
        : Optional.empty();
  }

  public static void dispatch(ExecutionMode mode, Runnable paidGeneration, Runnable developmentMock) {

    // A null mode runs neither callback.
    if (mode == null) {

      return;
    }
    if (mode == ExecutionMode.DEVELOPMENT_MOCK) {

      developmentMock.run();
    } else {

      paidGeneration.run();
    }
  }
}
