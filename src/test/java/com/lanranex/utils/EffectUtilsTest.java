/*
 * Checks how the effect list is read and looked up: EffectUtils loads the bundled XML into
 * EffectBean lists grouped by effect kind, beans are found by type constant or by name, and its
 * adapter renders a row; a second test feeds EffectList an inline XML stream to show how tag and
 * type names resolve.
 */
package com.lanranex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import effect.EffectType;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EffectUtilsTest {

	/** The shipped effect list is read into beans and shown as [pic],name rows. */
	@Test
	public void readsTheEffectListAndShowsIt() {
		Context context = RuntimeEnvironment.getApplication();
		EffectUtils utils = new EffectUtils(context);
		utils.parseXml("effects.xml");
		List<EffectBean> images = utils.getEffects(EffectType.KEF_EFFECTS_IMAGE);
		assertEquals(2, images.size());
		EffectBean mosaic = utils.getEffectBean(images, EffectType.KEF_TYPE_MOSAIC);
		assertEquals(EffectType.KEF_TAG_MOSAIC, mosaic.getEffectsTag());
		assertEquals("effects/mosaic.cfg", mosaic.getFilePath());
		// Lookup by name hands back the very bean found by type constant, not a copy.
		assertSame(mosaic, utils.getEffectBean(images, "mosaic"));
		// A kind with no entries in the XML gives null rather than an empty list.
		assertNull(utils.getEffects(EffectType.KEF_EFFECTS_AUDIO));

		EffectList.EffectAdapter adapter = utils.createEffectAdapter(context, images, 0);
		TextView row = (TextView) adapter.getView(0, null, new FrameLayout(context)).findViewById(android.R.id.text1);
		assertEquals("[gray],黑白", row.getText().toString());
	}

	/** Names in the XML are EffectType constants with case ignored; an unknown name gives -1. */
	@Test
	public void resolvesNamesIgnoringCase() throws Exception {
		EffectList list = new EffectList();
		list.parse(new ByteArrayInputStream(("<effects effects_tag='kef_tag_mosaic' effects_type='Kef_Effects_Video'>"
				+ "<effect type_name='KEF_TYPE_BLUR' cfg='x.cfg' ch_name='x' pic_name='x'/></effects>").getBytes("UTF-8")));
		// Beans are filed under the effects_type attribute, so the mixed-case value still lands
		// under KEF_EFFECTS_VIDEO.
		EffectBean bean = list.getEffects(EffectType.KEF_EFFECTS_VIDEO).get(0);
		assertEquals(EffectType.KEF_TAG_MOSAIC, bean.getEffectsTag());
		// The type name here does not resolve to a type, so the bean keeps -1 while its lower-case
		// tag still resolves.
		assertEquals(-1, bean.getType());
	}
}
