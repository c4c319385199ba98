/*
 * Handles long presses on faces, from either a grid item or a single view, by reading the
 * FaceViewable stored in the view's tag. It opens FaceContextDialog for that face with
 * startActivityForResult on the owning activity. The dialog also receives the activity's simple
 * class name, and its result comes back to that activity under REQUEST_CODE_FACE_CONTEXT_DIALOG.
 */
package com.draletia.util;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ViewAnimator;

import com.draletia.activity.FaceContextDialog;
import com.draletia.activity.RefreshableActivity;
import com.draletia.bean.FaceViewable;

public class FaceGridLongClickListener implements AdapterView.OnItemLongClickListener, View.OnLongClickListener {
    private RefreshableActivity mCtx;

    public FaceGridLongClickListener(final RefreshableActivity ctx) {
        mCtx = ctx;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> grid, View clickedFace, int position, long id) {
        displayFaceContextDialog(clickedFace);

        // Returning true marks the long press as handled, so Android does not go on to treat it as
        // a click.
        return true;
    }

    @Override
    public boolean onLongClick(View clickedFace) {
        displayFaceContextDialog(clickedFace);

        return true;
    }

    /**
     * Helper method to share the dialog logic between the long click callbacks
     */
    private void displayFaceContextDialog(View clickedView) {
        // If we got a Tag on the view immediately, use it, otherwise treat
        // this as a ViewAnimator and load from its current child
        FaceViewable face = (FaceViewable) clickedView.getTag();

        if (face == null) {
            // A view without a tag must be a ViewAnimator whose displayed child carries the tag;
            // any other view fails this cast.
            ViewAnimator animator = (ViewAnimator) clickedView;
            face = (FaceViewable) (animator.getChildAt(animator.getDisplayedChild())).getTag();
        }

        if (face != null) {
            Intent displayFaceContextDialog = new Intent(mCtx, FaceContextDialog.class);
            displayFaceContextDialog.putExtra(FaceContextDialog.CLICKED_FACE_KEY, face);
            displayFaceContextDialog.putExtra(FaceContextDialog.SOURCE_REFRESHABLEACTIVITY, mCtx.getClass()
                    .getSimpleName());
            mCtx.startActivityForResult(displayFaceContextDialog, FaceContextDialog.REQUEST_CODE_FACE_CONTEXT_DIALOG);
        } else {
            Log.w(this.getClass().getSimpleName(), "Could not get face!");
        }
    }
}
