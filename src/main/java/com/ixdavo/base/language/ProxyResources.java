/*
 * Wraps an existing Resources object so that single-string and string-array lookups go to
 * LangManager first and fall back to the wrapped object when LangManager returns null. The
 * constructor builds the superclass from the original's assets, display metrics and configuration.
 * It then uses reflection to copy the original's internal mResourcesImpl, so both objects share
 * one implementation. Lookups that are not overridden are inherited unchanged.
 */
package com.ixdavo.base.language;

import android.content.res.Resources;

import com.ixdavo.base.utils.LogUtil;

import java.lang.reflect.Field;

public class ProxyResources extends Resources {
    private static final String TAG = ProxyResources.class.getSimpleName();
    /**
     * Original object used for every fallback lookup and passed to LangManager as the source to
     * look up against.
     */
    private final Resources base; // 保存原始系统 Resources

    public ProxyResources(Resources res) {
        super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
        this.base = res;
        shareResourcesImpl(res);
    }

    /** 通过反射共享 mResourcesImpl */
    private void shareResourcesImpl(Resources res) {
        // Any failure, such as the field being absent or inaccessible, is only logged, and the
        // proxy keeps the implementation its superclass constructor created.
        try {
            Field mResourcesImplField = Resources.class.getDeclaredField("mResourcesImpl");
            mResourcesImplField.setAccessible(true);
            Object resourcesImpl = mResourcesImplField.get(res);
            // A null implementation is not copied, so this object keeps its own.
            if (resourcesImpl != null) {
                mResourcesImplField.set(this, resourcesImpl);
            }
        } catch (Throwable e) {
            LogUtil.INSTANCE.d(TAG, "shareResourcesImpl failed: " + e.getMessage());
        }
    }

    @Override
    public String getString(int id, Object... formatArgs) throws Resources.NotFoundException {
        // Goes to the superclass implementation, not straight to LangManager as the other
        // overrides do.
        return super.getString(id, formatArgs);
    }

    @Override
    public String getString(int id) throws Resources.NotFoundException {
        LogUtil.INSTANCE.d(TAG,"getString   id:" + id);
        String str = LangManager.getInstance().getString(base, id);
        if (str != null) return str;
        return base.getString(id);
    }

    @Override
    public CharSequence getText(int id) throws Resources.NotFoundException {
        LogUtil.INSTANCE.d(TAG,"getText   id:" + id);

        String str = LangManager.getInstance().getString(base, id);
        if (str != null) return str;
        return base.getText(id);
    }

    @Override
    public CharSequence[] getTextArray(int id) throws Resources.NotFoundException {

        // A String[] from LangManager is returned as CharSequence[] through array covariance.
        String[] arr = LangManager.getInstance().getStringArray(base, id);
        if (arr != null) return arr;
        return base.getTextArray(id);
    }

    @Override
    public String[] getStringArray(int id) throws Resources.NotFoundException {
        LogUtil.INSTANCE.d(TAG,"getStringArray   id:" + id);

        String[] arr = LangManager.getInstance().getStringArray(base, id);
        if (arr != null) return arr;
        return base.getStringArray(id);
    }
}
