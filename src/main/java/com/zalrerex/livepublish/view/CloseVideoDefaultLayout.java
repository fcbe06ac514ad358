/*
 * Hosts one CloseVideoDefaultView that fills the width and height passed to init, and applies a
 * stored direction to it. init creates and adds the child only when none exists, so repeated calls
 * just resize it. destroy removes the child, so the next init builds a new one. setDirection may
 * be called before init, because init reapplies the stored value.
 */
package com.zalrerex.livepublish.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.zalrerex.livepublish.interfaces.ResizableLayout;

public class CloseVideoDefaultLayout extends FrameLayout implements ResizableLayout{
    CloseVideoDefaultView closeView;
    private int VWidth;
    private int VHeight;
    int direction;

    public CloseVideoDefaultLayout(Context context) {
        super(context);
    }

    private void update(){
        measure(VWidth,VHeight);
        layout(0 , 0, VWidth, VHeight);
    }

    @Override
    public void destroy(){
        removeAllViews();
        closeView = null;
    }

    @Override
    public void init(int width, int height){
        this.VWidth = width;
        this.VHeight = height;
        if(closeView == null){
            closeView = new CloseVideoDefaultView(getContext());
            addView(closeView);
        }
        closeView.setDirection(direction);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(VWidth,VHeight);
        closeView.setLayoutParams(lp);
        update();
    }

    public void setDirection(int direction){
        this.direction = direction;
        if(closeView != null){
            closeView.setDirection(direction);
        }
    }

}
