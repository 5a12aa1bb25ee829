package com.raldedex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.raldedex.R;

public class TextViewFont extends TextView {
    public TextViewFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAtts(context, attrs);
    }

    /**
     * Only the attribute-taking constructors load a font. The customFont attribute is read as an
     * asset path. Any failure, including a missing attribute, is only logged and the default
     * typeface is kept.
     */
    public TextViewFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAtts(context, attrs);
    }

    public TextViewFont(Context context) {
        super(context);
    }

    private void loadAtts(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
            String customFont = a.getString(R.styleable.CustomFont_customFont);
            a.recycle();

            try {
                Typeface tf = Typeface.createFromAsset(getContext().getAssets(), customFont);
                setTypeface(tf);
            }catch (Exception e){
                Log.e("TextViewFont", "No hay typeface TextView");
            }
        }
    }
}
