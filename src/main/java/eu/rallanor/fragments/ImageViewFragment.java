/*
 * Shows a single image. onCreateView builds a bare ImageView and asks FileManager to load the url
 * argument into it. Back presses are reported as handled.
 */
package eu.rallanor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eu.rallanor.interfaces.OnBackPressable;
import eu.rallanor.managers.FileManager;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

@EFragment
public class ImageViewFragment extends Fragment implements OnBackPressable{

    @Bean
	FileManager mFileManager;
    
	@FragmentArg
	String url;

	ImageView mImage;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mImage = new ImageView(getActivity());
		// Both fields are set in the subclass's onCreate, which the framework calls before
		// onCreateView.
		mFileManager.load(url, mImage);
		return mImage;
	}

    @Override
    public boolean onBackPressed() {
        // Reports every back press as consumed.
        return true;
    }

}
