/*
 * Shows one tutorial page with an image, a styled title and an optional detail line. newInstance
 * stores the three values in the argument bundle. onCreateView inflates and binds the views, and
 * onViewCreated then reads the arguments back into them.
 */
package com.lanravex.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lanravex.R;

public class TutorialFragment extends Fragment {

    @Bind(R.id.image)
    ImageView image;
    @Bind(R.id.text)
    TextView textView;
    @Bind(R.id.detail)
    TextView detailView;

    /**
     * Values are stored in arguments, so a fragment that the pager recreates shows them again.
     */
    public static TutorialFragment newInstance(int imageRes, SpannableString text, String detail) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt("imageRes", imageRes);
        // putCharSequence is used instead of putString so the SpannableString keeps its styling
        // spans.
        args.putCharSequence("text", text);
        args.putString("detail", detail);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tutorial, container, false);
        ButterKnife.bind(this, root);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments must be present, so the fragment has to be created through newInstance,
        // and these keys must match the ones used there.
        image.setImageResource(getArguments().getInt("imageRes"));
        textView.setText(getArguments().getCharSequence("text"));
        String detail = getArguments().getString("detail");
        // A null detail hides the view instead of showing empty text, so pages without detail
        // leave no space for it.
        if (detail != null)
            detailView.setText(detail);
        else
            detailView.setVisibility(View.GONE);
    }
}
