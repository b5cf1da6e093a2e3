/*
 * Maps VK API method names to plugin actions. Each action carries an optional handler object, a
 * flag for whether it needs an activity, and the key used in replies. A static map built once from
 * all constants resolves a request's method name. findByRequest then splits the two pairs that
 * share a method name using the request's "type" parameter.
 */
package vk.vkplugin;

import com.vk.sdk.api.VKRequest;

import java.util.HashMap;
import java.util.Map;

import vk.vkplugin.method.GetAppAvailibleFrinds;
import vk.vkplugin.method.GetAppFriends;
import vk.vkplugin.method.GetGroupById;
import vk.vkplugin.method.GetUser;
import vk.vkplugin.method.GroupsLeave;
import vk.vkplugin.method.IVKPluginMethod;
import vk.vkplugin.method.InviteFriend;
import vk.vkplugin.method.JoinGroup;
import vk.vkplugin.method.Post;
import vk.vkplugin.method.RequestFriends;

public enum Action {
    EMPTY(null, false, null, null),
    INIT(null, false, "init", "init"),
    LOGIN(null, true, "login", "login"),
    LOGOUT(null, true, "logout", "logout"),
    GET_USER(new GetUser(), false, "users.get", "get_user"),
    POST(new Post(), false, "wall.post", "post"),
    JOIN_GROUP(new JoinGroup(), false, "groups.join", "join"),
    GET_GROUPS_BY_ID(new GetGroupById(), false, "groups.getById", "get_groups_by_id"),
    GET_APP_FRIENDS(new GetAppFriends(), false, "apps.getFriendsList", "get_app_friends"),
    GET_APP_AVIALABLE_FRIENDS(new GetAppAvailibleFrinds(), false, "apps.getFriendsList", "get_app_available_friends"),
    LEAVE_GROUP(new GroupsLeave(), false, "groups.leave", "leave"),
    INVITE_FRIENDS(new InviteFriend(), false, "apps.sendRequest", "invite_friends"),
    REQUEST_TO_FRIENDS(new RequestFriends(), false, "apps.sendRequest", "request_to_friends");

    private String methodName;
    private String responseKey;
    private IVKPluginMethod ivkPluginMethod;
    private boolean needActivity;
    private static final Map<String, Action> map = new HashMap<>();

    /**
     * Filled in declaration order, so when two constants share a method name the later one wins:
     * "apps.getFriendsList" maps to GET_APP_AVIALABLE_FRIENDS and "apps.sendRequest" maps to
     * REQUEST_TO_FRIENDS. EMPTY is stored under the null key, which HashMap allows.
     */
    static
    {
        for(Action v : Action.values())
        {
            map.put(v.methodName, v);
        }
    }

    Action(IVKPluginMethod ivkPluginMethod, boolean needActivity, String methodName, String responseKey)
    {
        this.ivkPluginMethod = ivkPluginMethod;
        this.methodName = methodName;
        this.responseKey = responseKey;
        this.needActivity = needActivity;
    }

    public IVKPluginMethod getIvkPluginMethod() {
        return ivkPluginMethod;
    }

    public String getResponseKey() {
        return responseKey;
    }

    public boolean isNeedActivity() {
        return needActivity;
    }

    /**
     * Returns null for a method name with no entry. GET_APP_FRIENDS and GET_APP_AVIALABLE_FRIENDS,
     * and INVITE_FRIENDS and REQUEST_TO_FRIENDS, are told apart only by the "type" parameter.
     */
    public static Action findByRequest(VKRequest request)
    {
        Action res = Action.map.get(request.methodName);

        if (res == Action.GET_APP_FRIENDS || res == Action.GET_APP_AVIALABLE_FRIENDS){
            HashMap<String, Object> methodParams = request.getMethodParameters();
            // Example: apps.getFriendsList with type "request" resolves to GET_APP_FRIENDS. Any
            // type other than "invite", including a missing one, falls to the non-invite constant.
            if ("invite".equals(methodParams.get("type")))
                res = Action.GET_APP_AVIALABLE_FRIENDS;
            else res = Action.GET_APP_FRIENDS;

        }
        // The same split for apps.sendRequest: type "invite" gives INVITE_FRIENDS, and anything
        // else gives REQUEST_TO_FRIENDS.
        if (res == Action.INVITE_FRIENDS || res == Action.REQUEST_TO_FRIENDS)
            res = "invite".equals(request.getMethodParameters().get("type")) ? Action.INVITE_FRIENDS : Action.REQUEST_TO_FRIENDS;
        return res;
    }
}
