package com.talrolio.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrolio.android.nil.x86.R;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAdapterTest {

	private static int drawableId(Drawable d) {
		return Shadows.shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void framesOnlyTheSelectedBackgroundAndMovesTheFrameOnRecycledCells() {
		BackgroundAdapter adapter = new BackgroundAdapter(RuntimeEnvironment.getApplication());
		assertEquals(7, adapter.getCount());

		RelativeLayout first = (RelativeLayout) adapter.getView(0, null, null);
		ImageView frame = (ImageView) first.getChildAt(0);
		ImageView image = (ImageView) first.getChildAt(1);
		assertEquals(View.VISIBLE, frame.getVisibility());
		assertEquals(R.drawable.bg_img_frame, drawableId(frame.getBackground()));
		assertEquals(R.drawable.background_0, drawableId(image.getBackground()));

		RelativeLayout third = (RelativeLayout) adapter.getView(2, null, null);
		assertEquals(View.INVISIBLE, third.getChildAt(0).getVisibility());
		assertEquals(R.drawable.pad_layout_bg_1, drawableId(third.getChildAt(1).getBackground()));

		adapter.setSelected(2);
		View recycled = adapter.getView(2, third, null);
		assertEquals(View.VISIBLE, ((RelativeLayout) recycled).getChildAt(0).getVisibility());
		assertNotNull(recycled.getBackground());
		adapter.getView(0, first, null);
		assertEquals(View.INVISIBLE, frame.getVisibility());
		assertNull(first.getBackground());
	}
}
