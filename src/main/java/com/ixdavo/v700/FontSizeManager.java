/*
 * Scales the text of an Activity's views by one shared factor kept in a lazily created singleton.
 * setFontSize picks the factor from the font preference and touch mode, then walks the Activity's
 * root layout. Each TextView's first-seen pixel size is cached in a view tag and every later pass
 * sets that cached size times the factor, so going back to 1.0 restores the first size.
 * resetOriginalFontSizes clears those caches, and applyIconSize scales ImageView layout sizes by
 * the same factor.
 */
package com.ixdavo.v700;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdavo.panel.R;

/**
 * 字体大小管理器
 * 用于统一管理应用程序的字体大小设置
 */
public class FontSizeManager {

    // 单例实例
    private static FontSizeManager instance;

    // 当前的字体大小比例
    private float currentScale = 1.0f;

    // 默认的字体大小比例
    private static final float DEFAULT_FONT_SCALE = 1.0f;
    private boolean misLargeFont = false;

    /**
     * 私有构造函数，确保单例模式
     */
    private FontSizeManager() {
    }

    /**
     * 获取FontSizeManager的单例实例
     *
     * @return FontSizeManager的单例实例
     */
    public static FontSizeManager getInstance() {
        if (instance == null) {
            instance = new FontSizeManager();
        }
        return instance;
    }

    /**
     * 设置字体大小比例
     *
     * @param scale 字体大小的缩放比例，例如1.2表示增大20%
     */
    public void setFontScale(float scale) {
        // Zero or a negative scale falls back to 1.0; setFontScale(0) leaves currentScale at 1.0.
        currentScale = scale > 0 ? scale : DEFAULT_FONT_SCALE;
        Log.e("jdoe","currentScale: "+currentScale);
    }
    public float getCurrentScale() {
        return currentScale;
    }
    public void setCurrentScale(float currentScale) {
        // Unlike setFontScale, stores the value as given, with no fallback for zero or negative.
        this.currentScale = currentScale;
    }

    /**
     * 应用字体大小设置到所有TextView
     *
     * @param parent 要应用字体大小的视图组
     */
    public void applyFontSizeToAllTextViews(ViewGroup parent) {
        // Only children are examined; EditText and Button are TextView subclasses, so they are
        // scaled by the first branch too.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            // 如果是TextView，应用字体大小
            if (child instanceof TextView) {
                applyFontSize((TextView) child);
            }
            // 如果是ViewGroup（如LinearLayout、RelativeLayout等），递归处理其子视图
            else if (child instanceof ViewGroup) {
                applyFontSizeToAllTextViews((ViewGroup) child);
            }
        }
    }

    /**
     * 应用字体大小到单个TextView
     *
     * @param textView 要应用字体大小的TextView
     */
    private void applyFontSize(TextView textView) {
        // The first size seen is cached in a tag, so later calls scale from it and do not
        // compound: a cached 20 at scale 1.5 is set as 30 px every time.
        if (textView.getTag(R.id.font_size_original) == null) {
            // getTextSize returns pixels, which is why the new size is set with COMPLEX_UNIT_PX;
            // the tag holds a boxed Float that the cast below unboxes.
            float originalSize = textView.getTextSize();
            textView.setTag(R.id.font_size_original, originalSize);
        }

        // 获取原始字体大小
        float originalSize = (float) textView.getTag(R.id.font_size_original);

        // 计算新的字体大小
        float newSize = originalSize * currentScale;

        // 设置新的字体大小
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
    }

    /**
     * Returns the first child of android.R.id.content, the layout the Activity set as its content.
     * Throws IllegalArgumentException when that child is a plain View, or when content has no
     * child, since getChildAt then returns null.
     */
    public ViewGroup getRootView(Activity context) {
        // 找到 content 容器
        ViewGroup contentContainer = context.findViewById(android.R.id.content);

        // 获取 content 容器的子视图，这是 Activity 的根视图
        View rootView = contentContainer.getChildAt(0);

        // 确保 rootView 是 ViewGroup 的实例
        if (rootView instanceof ViewGroup) {
            return (ViewGroup) rootView;
        } else {
            throw new IllegalArgumentException("The root view is not a ViewGroup");
        }
    }

    /**
     * 重置所有TextView的原始字体大小标记
     *
     * @param parent 要重置的视图组
     */
    public void resetOriginalFontSizes(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            if (child instanceof TextView) {
                // 移除原始字体大小标记，以便下次重新获取
                child.setTag(R.id.font_size_original, null);
            } else if (child instanceof ViewGroup) {
                resetOriginalFontSizes((ViewGroup) child);
            }
        }
    }
    public void setFontSize(Activity context){
        // Preference value 1 selects larger text, 1.5 when isTouch is true and 1.3 otherwise; any
        // other value sets 1.0 and still walks the tree so enlarged text returns to its cached
        // size.
        if (1 == sys.preference.font) {
            if (Constants.INSTANCE.isTouch()){
                FontSizeManager.getInstance().setFontScale(1.5f);
            }else {
                FontSizeManager.getInstance().setFontScale(1.3f);
            }
            // getRootView throws IllegalArgumentException if the content root is not a ViewGroup.
            FontSizeManager.getInstance().applyFontSizeToAllTextViews(getRootView(context));
        } else {
            FontSizeManager.getInstance().setFontScale(DEFAULT_FONT_SCALE);
            FontSizeManager.getInstance().applyFontSizeToAllTextViews(getRootView(context));
        }
    }

    /**
     * 专门用于缩放图标的Drawable控件
     * 主要用于ImageView等控件，根据字体大小比例调整图标尺寸
     *
     * @param imageView 要应用缩放的ImageView
     */
    public void applyIconSize(ImageView imageView) {
        if (imageView == null) {
            return;
        }

        // 获取ImageView的LayoutParams
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // A view without layout params, such as one not yet added to a parent, is skipped and gets
        // no cached size.
        if (layoutParams == null) {
            return;
        }

        // 如果第一次调用，记录原始尺寸
        if (imageView.getTag(R.id.icon_size_original_width) == null) {
            // Only the width tag is checked, since both sizes are stored together here.
            int originalWidth = layoutParams.width;
            int originalHeight = layoutParams.height;
            imageView.setTag(R.id.icon_size_original_width, originalWidth);
            imageView.setTag(R.id.icon_size_original_height, originalHeight);
        }

        // 获取原始尺寸
        int originalWidth = (int) imageView.getTag(R.id.icon_size_original_width);
        int originalHeight = (int) imageView.getTag(R.id.icon_size_original_height);

        // 检查原始尺寸是否有效（不是WRAP_CONTENT或MATCH_PARENT等特殊值）
        if (originalWidth <= 0 || originalHeight <= 0) {
            return;
        }

        // 计算新的尺寸
        int newWidth = (int) (originalWidth * currentScale);
        int newHeight = (int) (originalHeight * currentScale);

        // 应用新尺寸
        layoutParams.width = newWidth;
        layoutParams.height = newHeight;
        // Setting the params again makes the view request a new layout with the changed sizes.
        imageView.setLayoutParams(layoutParams);
    }
}
