/*
 * Operations for attaching and detaching a GCMListener and for subscribing to or unsubscribing
 * from message topics.
 */
package co.mobiwise.fastgcm;

public interface IGCMManager {
  void registerListener(GCMListener listener);
  void unRegisterListener();
  void subscribeTopic(String topic);
  void unSubscribeTopic(String topic);
}
