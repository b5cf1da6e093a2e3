/*
 * Callback interface for reporting an error with its action, status and message.
 */
package vk.vkplugin;

public interface ISenderErrorHandler {
    public void OnError(String action, String status, String message);
}
