/*
 * Asynchronous remote calls: submit a job request, then poll its status by id.
 */
package ke.ric.generation;

import java.util.concurrent.CompletionStage;

public interface GenerationGateway {
  CompletionStage<GenerationSubmission> submit(GenerationRequest request);
  CompletionStage<GenerationStatus> poll(String jobId);
}
