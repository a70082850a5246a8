package com.belsania.votify.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.belsania.votify.R;
import com.belsania.votify.adapters.FullscreenImageAdapter;

/**
 * A question's images full screen, one per page, opened at "POSITION". The adapter votes on
 * SharedVariables.selectedFeed and sets this screen's result.
 */
public class FullImageActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_image);

		String[] images = getIntent().getStringArrayExtra("IMAGES");
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FullscreenImageAdapter(this, images));
		pager.setCurrentItem(getIntent().getIntExtra("POSITION", 0));
	}
}
