/*
 * Supplies a LayoutInflater.Factory2 that creates TextView, AppCompatTextView and Button tags
 * itself, then replaces their text and hint with strings looked up through LangManager. For an
 * AppCompatActivity, creation goes through the AppCompat delegate; for any other activity the
 * plain widget is constructed directly. Any other tag gets null, so the inflater falls back to its
 * own creation. After a view is built, handlerXmlText reads the raw android:text and android:hint
 * values and passes them to getStringValue, which resolves "@<number>" references.
 */
package com.ixdavo.base.language

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.ixdavo.base.utils.LogUtil

/**
 * The activity decides which creation path is taken, is the context for directly built widgets and
 * supplies the string fallback in toText.
 */
class LanguageLayoutInflaterFactory(
    val activity: Activity
): LayoutInflater.Factory2 {
    /**
     * XML namespace URIs for app-level and framework attributes; every getStringValue call here
     * passes true, so only the framework namespace is read.
     */
    private val APP_KEY = "http://schemas.android.com/apk/res-auto"
    private val ANDROID_KEY = "http://schemas.android.com/apk/res/android"
    private val TAG = "LanguageLayoutInflaterF"
    /**
     * Matched against the tag name exactly as written, so only the fully qualified form of this
     * tag is handled.
     */
    private  val AppCompatTextViewName = "androidx.appcompat.widget.AppCompatTextView";

    /**
     * Only the three tag names below produce a view; everything else returns null in both
     * branches.
     */
    fun checkAndCreateView(parent: View?,name:String,context:Context,attrs: AttributeSet):View?{
        return if (activity is AppCompatActivity) {
            LogUtil.d(TAG, "checkAndCreateView  AppCompatActivity name:" + name)
            if(name== "TextView"){
                // The AppCompat delegate can substitute AppCompat widgets, such as
                // AppCompatTextView for TextView.
                activity.delegate.createView(parent,name,context,attrs)
            }else if(name==AppCompatTextViewName){
                activity.delegate.createView(parent,name,context,attrs)
            }else if(name== "Button"){
                activity.delegate.createView(parent,name,context,attrs)
            }else{
                null
            }
        }else{
            LogUtil.d(TAG, "checkAndCreateView  name:" + name)
            if(name== "TextView"){
                 // Built with the activity rather than the context passed in by the inflater.
                 TextView(activity,attrs)
            }else if(name==AppCompatTextViewName){
                AppCompatTextView(activity,attrs)
            }else if(name== "Button"){
                Button(activity,attrs)
            }else{
                null
            }
        }
    }
    override fun onCreateView(
        parent: View?,
        name: String,
        context: Context,
        attrs: AttributeSet
    ): View? {
        val  view=checkAndCreateView(parent,name,context,attrs)
        // Text rewriting runs only for views this factory created.
        if (view!=null){
            view.resources.newTheme()
            handlerXmlText(view,attrs)
        }
        return view
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        // The older Factory entry point forwards here with no parent.
        return onCreateView(null,name,context,attrs)
    }
    /**
     * Each branch does the same work, so branch order does not change the result. A null from
     * getStringValue leaves the text or hint set from XML in place.
     */
    private fun handlerXmlText(view: View, attributeSet: AttributeSet){
        if (view is AppCompatButton) {
            val valueText=getStringValue(view, attributeSet, true, "text")
            if (valueText!=null){
                view.setText(valueText)
            }
            val valueHint=getStringValue(view, attributeSet, true, "hint")
            if (valueHint!=null){
                view.setHint(valueHint)
            }
        }else if(view is AppCompatTextView){
            val valueText=getStringValue(view, attributeSet, true, "text")
            if (valueText!=null){
                view.setText(valueText)
            }
            val valueHint=getStringValue(view, attributeSet, true, "hint")
            if (valueHint!=null){
                view.setHint(valueHint)
            }
        } else if(view is Button){
            val valueText=getStringValue(view, attributeSet, true, "text")
            if (valueText!=null){
                view.setText(valueText)
            }
            val valueHint=getStringValue(view, attributeSet, true, "hint")
            if (valueHint!=null){
                view.setHint(valueHint)
            }
        } else if(view is TextView){
            val valueText=getStringValue(view, attributeSet, true, "text")
            if (valueText!=null){
                view.setText(valueText)
            }
            val valueHint=getStringValue(view, attributeSet, true, "hint")
            if (valueHint!=null){
                view.setHint(valueHint)
            }
        }
    }
    private fun toText(resId:Int):String{
        return activity.getString(resId)
    }

    // Resolves an "@<resId>" attribute value through LangManager, falling back to the activity's resources
    private fun getStringValue(view: View,attrs: AttributeSet,isAndroidSystem:Boolean,resName:String):String?{
        // Returns the raw attribute string; in a compiled layout a resource reference appears as
        // "@" followed by a decimal resource id.
        val value=attrs.getAttributeValue(if(isAndroidSystem)ANDROID_KEY else APP_KEY,resName)

        if (value==null) return null;
        // Example: "@2131820581" parses to an id and is resolved, while literal text such as
        // "Hello" or "@string/x" yields null.
        return if(value.startsWith("@")){
            try {
                val id=value.substring(1).toIntOrNull()
                LogUtil.d(TAG,"getStringValue toIntOrNull:"+id)
                if (id!=null){
                    val themeResId=id
                    // LangManager gets the first chance to supply the string; a null result falls
                    // back to the activity's own resources.
                    val str=LangManager.getInstance().getString(view.resources,themeResId)
                    if(str!=null){
                        str
                    }else{
                        toText(themeResId)
                    }
                }else{
                    value.substring(1).toIntOrNull()?.let { toText(it) }
                }

            }catch (e:Exception){
                e.printStackTrace()
                null
            }
        }else {
            null
        }
    }
}
