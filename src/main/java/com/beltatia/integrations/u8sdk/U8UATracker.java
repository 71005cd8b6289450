/*
 * Turns user-acquisition events (purchases, role milestones, tasks, login, registration and custom
 * events) into SDKParams key/value maps and reports each through the U8Action singleton. The
 * nested action classes are plain field bags that callers fill in. RoleAction.getParams supplies
 * the shared role and success keys, and the purchase and task methods add their own keys on top of
 * that map. Login and registration build fresh maps, so their events carry no server or role keys.
 */
package com.beltatia.integrations.u8sdk;

import com.u8.sdk.SDKParams;
import com.u8.sdk.plugin.U8Action;

import java.util.HashMap;

public class U8UATracker {
    public void buy(BuyAction action) {
        // getParams returns a new map holding isSuccess and the five role keys, so the product
        // keys here are added on top of the role context.
        SDKParams params = action.getParams();
        params.put("productType", action.productType);
        params.put("productID", action.productID);
        params.put("productName", action.productName);
        params.put("productCount", action.productCount);
        params.put("payType", action.payType);
        params.put("currency", action.currency);
        params.put("price", action.price);
        params.put("orderID", action.orderID);
        U8Action.getInstance().purchase(params);
    }

    /**
     * Reports to the same purchase call as buy. Only the key set tells the two apart: buyType and
     * targetID here, productID and orderID there.
     */
    public void buyWithGameCurrency(GameCurrencyBuyAction action) {
        SDKParams params = action.getParams();
        params.put("buyType", action.buyType);
        params.put("targetID", action.targetID);
        params.put("targetName", action.targetName);
        params.put("targetCount", action.targetCount);
        params.put("isVCurrency", action.isVCurrency);
        params.put("currencyName", action.currencyName);
        params.put("currency", action.currency);
        params.put("amount", action.amount);
        U8Action.getInstance().purchase(params);
    }

    public void createRole(RoleAction action) {
        U8Action.getInstance().createRole(action.getParams());
    }

    public void custom(CustomAction action) {
        // The event name goes as its own argument rather than inside the map, and the map holds
        // only what put added.
        U8Action.getInstance().customEvent(action.name, new SDKParams(action.params));
    }

    public void enterGame(RoleAction action) {
        U8Action.getInstance().enterGame(action.getParams());
    }

    public void init() {
        U8Action.getInstance().init();
    }

    public void levelUp(RoleAction action) {
        U8Action.getInstance().levelUp(action.getParams());
    }

    public void login(LoginAction action) {
        // LoginAction is not a RoleAction, so this event carries just the success flag and the
        // login method.
        SDKParams p = new SDKParams();
        p.put("isSuccess", action.success);
        p.put("method", action.method);
        U8Action.getInstance().login(p);
    }

    public void registerUser(RegisterAction action) {
        SDKParams params = new SDKParams();
        params.put("isSuccess", action.success);
        params.put("method", action.method);
        params.put("userID", action.userID);
        U8Action.getInstance().register(params);
    }

    public void taskComplete(TaskAction action) {
        SDKParams params = action.getParams();
        params.put("taskType", action.taskType);
        params.put("taskID", action.taskID);
        params.put("taskName", action.taskName);
        params.put("taskLevel", action.taskLevel);
        params.put("taskDesc", action.taskDesc);
        params.put("taskState", action.taskState);
        U8Action.getInstance().task(params);
    }

    public static class BaseAction {
        public boolean success;
    }

    public static class CustomAction {
        /**
         * Package-private, so code outside this package can fill the map only through put. A
         * repeated key overwrites the earlier value.
         */
        HashMap<String, String> params = new HashMap<String, String>();
        public String name;

        public void put(String key, String value) {
            params.put(key, value);
        }
    }

    public static class LoginAction extends BaseAction {
        public String method;
    }

    public static class RegisterAction extends BaseAction {
        public String method;
        public String userID;
    }

    public static class RoleAction extends BaseAction {
        public String serverID;
        public String serverName;
        public String roleID;
        public String roleName;
        public String roleLevel;

        /**
         * Builds a new map on each call, so callers such as buy and taskComplete can add keys
         * without affecting later events. Unset string fields are put as null.
         */
        public SDKParams getParams() {
            SDKParams params = new SDKParams();
            params.put("isSuccess", this.success);
            params.put("serverID", this.serverID);
            params.put("serverName", this.serverName);
            params.put("roleID", this.roleID);
            params.put("roleName", this.roleName);
            params.put("roleLevel", this.roleLevel);
            return params;
        }
    }

    /**
     * Inherits the role fields and the success flag, so a purchase event also says which server
     * and role bought the product.
     */
    public static class BuyAction extends RoleAction {
        public String productType;
        public String productID;
        public String productName;
        public String productCount;
        public String payType;
        public String currency;
        public String price;
        public String orderID;
    }

    public static class GameCurrencyBuyAction extends RoleAction {
        public String buyType;
        public String targetID;
        public String targetName;
        public String targetCount;
        public boolean isVCurrency;
        public String currencyName;
        public String currency;
        public String amount;
    }

    public static class TaskAction extends RoleAction {
        public String taskType;
        public String taskID;
        public String taskName;
        public String taskLevel;
        public String taskDesc;
        public String taskState;
    }
}
