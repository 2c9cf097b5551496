/*
 * Lazily creates one shared instance on the first getInstance call; synchronization stops
 * concurrent first calls from creating two.
 */
package org.cocos2dx.javascript;

public class OtherSdk {

    private String TAG = "aaaaaaaa";

    private static OtherSdk otherSdk = null;

    private OtherSdk () {

    }

    /*
     *  获取工具类单例
     */
    public synchronized static OtherSdk getInstance() {
        if (otherSdk == null) {
            otherSdk = new OtherSdk();
        }
        return otherSdk;
    }

}
