package vk.vkplugin.util;

import com.vk.sdk.api.VKRequest;

/**
 * Immutable pairing of a VKRequest with an integer task id, both fixed at construction.
 */
public class RequestModel {

	private int taskID;
	private VKRequest request;

	public RequestModel(VKRequest request, int taskId) {
		this.request = request;
		this.taskID = taskId;
	}

	public int getTaskID() {
		return taskID;
	}

	public VKRequest getRequest() {
		return request;
	}
}
