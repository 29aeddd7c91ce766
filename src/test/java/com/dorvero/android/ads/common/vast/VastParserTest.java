package com.dorvero.android.ads.common.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorvero.android.ads.common.vast.model.MediaFile;
import com.dorvero.android.ads.common.vast.model.VastAd;
import com.dorvero.android.ads.common.vast.model.VastResponse;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The VAST 2 InLine, Wrapper and DAAST forms the parser reads besides the VAST 3 InLine that
 * VmaxAdViewTest parses through the view.
 */
@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    private static final String INLINE_AD = "<Ad id=\"a1\"><InLine><AdSystem>S</AdSystem><AdTitle>T</AdTitle>"
            + "<Creatives><Creative><Linear><Duration>00:00:10</Duration><MediaFiles>"
            + "<MediaFile delivery=\"progressive\" type=\"video/x-unknown\" bitrate=\"300\">https://ads-cdn.example/a.xyz</MediaFile>"
            + "<MediaFile delivery=\"progressive\" type=\"%s\" bitrate=\"300\"> https://ads-cdn.example/%s </MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad>";

    private static List<MediaFile> mediaFiles(VastResponse response) {
        return response.ads.get(0).inLine.ads.get(0).linear.mediaFiles;
    }

    @Test
    public void readsVast2InlineKeepingOnlyKnownMediaTypes() throws Exception {
        VastResponse response = new VastParser().parse("<VAST version=\"2.0\">"
                + String.format(INLINE_AD, "video/mp4", "v.mp4") + "</VAST>");
        assertEquals("2.0", response.vastVersion);
        assertEquals(1, mediaFiles(response).size());
        assertEquals("https://ads-cdn.example/v.mp4", response.getMediaFileUrl(RuntimeEnvironment.getApplication(), null));
        assertEquals("progressive", response.getDeliveryType());
    }

    @Test
    public void readsAWrapperWithItsAdTagUri() throws Exception {
        VastResponse response = new VastParser().parse("<VAST version=\"3.0\"><Ad id=\"w1\" sequence=\"2\"><Wrapper>"
                + "<AdSystem>S</AdSystem><VASTAdTagURI>https://ads-cdn.example/vast/inline.xml</VASTAdTagURI>"
                + "<Error>https://ads-cdn.example/vast/error</Error></Wrapper></Ad></VAST>");
        VastAd wrapper = response.ads.get(0).vastAd;
        assertEquals("w1", response.ads.get(0).adId);
        assertEquals("2", response.ads.get(0).sequence);
        assertEquals("https://ads-cdn.example/vast/inline.xml", wrapper.id);
        assertEquals("https://ads-cdn.example/vast/error", wrapper.errorUrls.get(0));
        assertNull(response.ads.get(0).inLine);
    }

    @Test
    public void readsADaastAudioAd() throws Exception {
        VastParser parser = new VastParser();
        parser.setWrapper(true);
        VastResponse response = parser.parse("<DAAST version=\"1.0\">"
                + String.format(INLINE_AD, "audio/mpeg", "a.mp3") + "</DAAST>");
        assertEquals("1.0", response.vastVersion);
        assertEquals("audio/mpeg", mediaFiles(response).get(0).type);
        assertEquals(10, response.getAdDuration());
    }
}
