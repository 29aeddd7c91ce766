/*
 * Turns a VAST or DAAST XML string into a VastResponse tree by walking a pull parser one element
 * level at a time. parse builds a proxied parser, and readAd checks the root before handing off to
 * the Ad readers. Those readers pass each element down to a matching reader: InLine or Wrapper,
 * Creatives and each creative, Linear with its media files, tracking and clicks, CompanionAds, and
 * Extensions with verifications and CTA data. Most readers are entered on their element's start
 * tag and return on its end tag, so the caller's next call to next() steps past the whole element;
 * readText and readCdata keep the same rule. The response under construction lives in the ad field
 * and is replaced on each parse, and the static MIME list decides which media files are kept.
 */
package com.dorvero.android.ads.common.vast;

import android.text.TextUtils;

import com.dorvero.android.ads.common.vast.model.AdUiInfo;
import com.dorvero.android.ads.common.vast.model.ClickTracking;
import com.dorvero.android.ads.common.vast.model.CompanionInfo;
import com.dorvero.android.ads.common.vast.model.MediaFile;
import com.dorvero.android.ads.common.vast.model.TrackingEvent;
import com.dorvero.android.ads.common.vast.model.VastAd;
import com.dorvero.android.ads.common.vast.model.VastAdDetail;
import com.dorvero.android.ads.common.vast.model.VastAdItem;
import com.dorvero.android.ads.common.vast.model.VastClickTrackers;
import com.dorvero.android.ads.common.vast.model.VastCreative;
import com.dorvero.android.ads.common.vast.model.VastExtension;
import com.dorvero.android.ads.common.vast.model.VastInLine;
import com.dorvero.android.ads.common.vast.model.VastLinear;
import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.util.Utility;
import com.dorvero.android.ads.util.VastTags;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VastParser {
    /**
     * A null namespace makes getAttributeValue match attributes by name without checking their
     * namespace, which matters because the factory below is namespace aware.
     */
    private static final String NO_NAMESPACE = null;
    /**
     * Shared by every instance and filled once by the static block; readMediaFile keeps a
     * MediaFile only when its type equals one entry ignoring case, so an entry added through
     * addMimeType widens what all later parses accept.
     */
    private static ArrayList<String> mimeTypes = new ArrayList<String>();
    /**
     * Response under construction: readAd replaces it on each call and the readers add to it, so
     * it always holds the result of the latest parse.
     */
    private VastResponse ad;
    /**
     * Chooses which root end tag ends the top-level loop (TAG_DAAST when true, TAG_VAST
     * when false). Either root start tag is accepted regardless of this flag.
     */
    boolean daast;

    /**
     * Takes effect only for parse calls made after it, because readAd reads the flag once it
     * reaches the root element.
     */
    public void setDaast(boolean daast) {
        if (this.daast != daast) {
            this.daast = daast;
        }
    }

    /**
     * Parses the VAST XML and returns the resulting response.
     *
     * @throws Exception if the XML cannot be parsed
     */
    public VastResponse parse(String xmlStr) throws Exception {
        // If the factory fails, createParser returns null and readAd yields a VastResponse with
        // ads and vastVersion unset; errors raised while reading propagate as exceptions.
        return readAd(createParser(xmlStr));

    }

    private VastResponse readAd(XmlPullParser parser) throws XmlPullParserException, IOException {
        ad = new VastResponse();
        if (parser != null) {
            // nextTag skips whitespace to reach the root start tag, and throws if non-whitespace
            // text comes first.
            parser.nextTag();
            // A root with any other name returns the response with ads still null rather than an
            // empty list.
            if (VastTags.TAG_VAST.equalsIgnoreCase(parser.getName()) || VastTags.TAG_DAAST.equalsIgnoreCase(parser.getName())) {
                ad.vastVersion = parser.getAttributeValue(NO_NAMESPACE, VastTags.ATTR_VERSION);

                // The flag, not the root name, picks the reader: with the flag false on a DAAST
                // root, the VAST loop never meets its end tag, runs to the end of the document,
                // and the proxy from createParser throws.
                if (daast) {

                    readDaastAds(parser);

                } else {
                    readVastAds(parser);
                }
            }

        }
        return ad;
    }

    private void readVastAds(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Created before the loop, so a root with no Ad children gives an empty list.
        ad.ads = new ArrayList<>();

        // The VAST path also uses readAdItem for each Ad. The two readers differ only
        // in the root end tag that stops the loop.
        while (!(parser.next() == XmlPullParser.END_TAG && VastTags.TAG_VAST.equalsIgnoreCase(parser.getName()))) {


            // Text events and the end tags of nested elements carry nothing to read here; only
            // start tags open a branch.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // Only an ad-tag URI outside every Ad reaches this branch, because readAdItem consumes
            // each Ad's children; if there are several, the last one wins.
            if (VastTags.TAG_AD_TAG_URI.equalsIgnoreCase(name)
                    && parser.getEventType() == XmlPullParser.START_TAG) {
                ad.vastUrl = readText(parser);


            } else if (VastTags.TAG_AD.equalsIgnoreCase(name) && parser.getEventType() == XmlPullParser.START_TAG) {
                VastAdItem adItem = new VastAdItem();
                // Can be overwritten by an "id" child element read inside readAdItem.
                adItem.adId = parser.getAttributeValue(null, "id");
                // readAdItem returns on this Ad's end tag, so items are appended in document order
                // only after they are fully read.
                readAdItem(parser, adItem);
                ad.ads.add(adItem);
            }
        }
    }

    private void readDaastAds(XmlPullParser parser) throws IOException, XmlPullParserException {
        ad.ads = new ArrayList<>();

        // next() runs before the end-tag test, so the root start tag the parser sits on is never
        // examined again.
        while (!(parser.next() == XmlPullParser.END_TAG && VastTags.TAG_DAAST.equalsIgnoreCase(parser.getName()))) {


            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (VastTags.TAG_AD_TAG_URI.equalsIgnoreCase(name)
                    && parser.getEventType() == XmlPullParser.START_TAG) {
                ad.vastUrl = readText(parser);


            } else if (VastTags.TAG_AD.equalsIgnoreCase(name) && parser.getEventType() == XmlPullParser.START_TAG) {
                VastAdItem adItem = new VastAdItem();
                adItem.adId = parser.getAttributeValue(null, "id");
                readAdItem(parser, adItem);
                ad.ads.add(adItem);
            }
        }
    }

    /**
     * Entered on an Ad start tag and returns on that Ad's end tag. The later branches take the
     * InLine and TAG_WRAPPER children.
     */
    private void readAdItem(XmlPullParser parser, VastAdItem adItem) throws IOException, XmlPullParserException {
        // Read while still on the Ad start tag; after the loop's first next() the attributes are
        // no longer available.
        adItem.sequence = parser.getAttributeValue(NO_NAMESPACE, "sequence");
        String name;
        while (!(parser.next() == XmlPullParser.END_TAG && VastTags.TAG_AD.equalsIgnoreCase(parser.getName()))) {
            name = parser.getName();
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // An ad-tag URI inside an Ad goes to the item, not to ad.vastUrl.
            if (VastTags.TAG_AD_TAG_URI.equalsIgnoreCase(name) && parser.getEventType() == XmlPullParser.START_TAG) {
                adItem.adTagUrl = readText(parser);
            } else if (parser.getEventType() == XmlPullParser.START_TAG 
                    && "id".equalsIgnoreCase(name)) {
                // A child element named id replaces the id attribute that the caller already
                // stored.
                adItem.adId = readText(parser);
            } else if (VastTags.TAG_INLINE.equalsIgnoreCase(name)) {
                // InLine and Wrapper are independent branches, so an Ad holding both fills both
                // inLine and vastAd.
                adItem.inLine = readInLine(parser);
            } else if (VastTags.TAG_WRAPPER.equalsIgnoreCase(name)) {
                adItem.vastAd = readWrapper(parser);
            }
        }
    }

    /**
     * AdTitle goes to title, as does an ad-tag URI, and Description to description. The lists are
     * created up front, so they are empty, never null, when their elements are absent.
     */
    private VastInLine readInLine(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        String name;
        VastInLine inLine = new VastInLine();
        // Creatives and Extensions blocks append to these lists, so two Creatives blocks merge
        // into one ads list.
        inLine.ads = new ArrayList<>();
        inLine.errorUrls = new ArrayList<>();
        inLine.impressionUrls = new ArrayList<>();
        inLine.extensions = new ArrayList<>();
        while (!((parser.next() == XmlPullParser.END_TAG) && (VastTags.TAG_INLINE.equalsIgnoreCase(parser.getName())))) {
            name = parser.getName();
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getEventType() == XmlPullParser.START_TAG ) {
                // Single-valued fields keep their last occurrence, while every Error and
                // Impression is collected in document order.
                if ("AdSystem".equalsIgnoreCase(name)) {
                    inLine.adSystem = readText(parser);
                } else if ("AdTitle".equalsIgnoreCase(name)) {
                    inLine.title = readText(parser);
                } else if (VastTags.TAG_AD_TAG_URI.equalsIgnoreCase(name)) {
                    inLine.title = readText(parser);
                } else if (VastTags.TAG_ERROR.equalsIgnoreCase(name)) {
                    inLine.errorUrls.add(readText(parser));
                } else if ("Impression".equalsIgnoreCase(name)) {
                    inLine.impressionUrls.add(readText(parser));
                } else if ("Description".equalsIgnoreCase(name)) {
                    inLine.description = readText(parser);
                }
            }
            // Execution reaches here only on start tags, because of the continue above. Creatives
            // fill inLine.ads and Extensions fill inLine.extensions.
            if (VastTags.TAG_CREATIVES.equalsIgnoreCase(name)) {
                // readCreativeList returns on the Creatives end tag, which the next loop test
                // steps past.
                readCreativeList(parser, inLine.ads);
            }
            if (VastTags.TAG_EXTENSIONS.equalsIgnoreCase(name)) {
                // readExtensionList returns on the Extensions end tag, so none of its children
                // reach the branches above.
                readExtensionList(parser, inLine.extensions);
            }


        }
        return inLine;
    }

    /**
     * Starts on the Creatives start tag itself, because the event is checked before advancing.
     * readCreative consumes each detail up to its own end tag. Returns positioned on the
     * Creatives end tag.
     */
    private void readCreativeList(XmlPullParser parser, List<VastAdDetail> ads)
            throws XmlPullParserException, IOException {
        String name;
        // The test comes before next(), so the first pass sees the Creatives start tag and simply
        // advances; an empty Creatives element yields its end tag on the next pass and adds
        // nothing.
        while (!(VastTags.TAG_CREATIVES.equalsIgnoreCase(parser.getName()) &&
                parser.getEventType() == XmlPullParser.END_TAG)) {
            name = parser.getName();
            // Any other child of Creatives is passed over event by event; only detail start tags
            // are parsed.
            if (VastTags.TAG_AD_DETAIL.equalsIgnoreCase(name) &&
                    parser.getEventType() == XmlPullParser.START_TAG) {
                // readCreative leaves the parser on the detail end tag, which the following next()
                // moves past.
                ads.add(readCreative(parser));
            }
            parser.next();
        }
    }

    /**
     * Entered on the Extensions start tag; the do-while advances before testing and stops on the
     * Extensions end tag. Names are compared case-sensitively here, so an Extension element with
     * different casing is skipped.
     */
    private void readExtensionList(XmlPullParser parser, List<VastExtension> extensions) throws IOException, XmlPullParserException {
        String name;

        do {
            parser.next();
            name = parser.getName();
            if (parser.getEventType() == XmlPullParser.START_TAG &&
                    VastTags.TAG_EXTENSION.equals(name)) {
                extensions.add(readExtension(parser));
            }

        } while (!((parser.getEventType() == XmlPullParser.END_TAG &&
                VastTags.TAG_EXTENSIONS.equals(name))));


    }

    /**
     * Follows the same pattern as readInLine for a Wrapper: the lists start empty, Error and
     * Impression accumulate, and Creatives and Extensions go to the same list readers.
     */
    private VastAd readWrapper(XmlPullParser parser) throws IOException, XmlPullParserException {
        String name;
        VastAd vastAd = new VastAd();
        vastAd.adDetails = new ArrayList<>();
        vastAd.errorUrls = new ArrayList<>();
        vastAd.impressionUrls = new ArrayList<>();
        vastAd.extensions = new ArrayList<>();

        while (!(parser.next() == XmlPullParser.END_TAG && VastTags.TAG_WRAPPER.equalsIgnoreCase(parser.getName()))) {
            name = parser.getName();
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getEventType() == XmlPullParser.START_TAG ) {
                if (VastTags.TAG_AD_SYSTEM.equalsIgnoreCase(name)) {

                    // The AdSystem text is stored in version: for example, an AdSystem element
                    // containing X sets version to "X".
                    vastAd.version = readText(parser);

                } else if (VastTags.TAG_AD_TAG_URI.equalsIgnoreCase(name)) {
                    // The wrapper's ad-tag URI is stored in id.
                    vastAd.id = readText(parser);
                } else if (VastTags.TAG_ERROR.equalsIgnoreCase(name)) {
                    vastAd.errorUrls.add(readText(parser));
                } else if ("Impression".equalsIgnoreCase(name)) {
                    vastAd.impressionUrls.add(readText(parser));

                }
            }
            if (VastTags.TAG_CREATIVES.equalsIgnoreCase(name)) {
                readCreativeList(parser, vastAd.adDetails);
            }
            if (VastTags.TAG_EXTENSIONS.equalsIgnoreCase(name)) {
                readExtensionList(parser, vastAd.extensions);
            }



        }
        return vastAd;
    }


    /**
     * Entered on an Extension start tag; each pass advances one event and tests it against three
     * case-sensitive child names. Each handler leaves the parser on that child's end tag while
     * name still holds the child's name, so the break test cannot fire until the Extension end tag
     * itself is read.
     */
    private VastExtension readExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
        String name;
        VastExtension extension = new VastExtension();
        while (true) {
            parser.next();
            name = parser.getName();

            if (parser.getEventType() == XmlPullParser.START_TAG &&
                    VastTags.TAG_VERIFICATIONS.equals(name)) {

                readVerifications(parser, extension);

            }
            if (parser.getEventType() == XmlPullParser.START_TAG &&
                    VastTags.TAG_CLICK_THROUGH.equals(name)){
                // readCdata returns an empty string for an element with no text, so clickThrough
                // is non-null whenever the element is present.
                extension.clickThrough = readCdata(parser).trim();
            }

            if (parser.getEventType() == XmlPullParser.START_TAG &&
                    VastTags.TAG_CTA_SECTION.equals(name)) {

                readCtaSection(parser, extension);
            }


            if (parser.getEventType() == XmlPullParser.END_TAG &&
                    VastTags.TAG_EXTENSION.equals(name)) {

                break;
            }

        }
        return extension;

    }

    /**
     * Each CTA data child replaces adUiInfo, so only the last one in the section is kept.
     */
    private void readCtaSection(XmlPullParser parser, VastExtension extension) throws IOException, XmlPullParserException {
        String name;
        do {
            parser.next();
            name = parser.getName();

            if (parser.getEventType() == XmlPullParser.START_TAG &&
                    VastTags.TAG_CTA_DATA.equals(name)) {

                extension.adUiInfo = (readCtaData(parser));
            }


        } while (!(parser.getEventType() == XmlPullParser.END_TAG &&
                VastTags.TAG_CTA_SECTION.equals(name)));
    }

    /**
     * Runs from the Verifications start tag to its end tag; each Verification start tag is passed
     * to readVerification, and any event it does not consume is simply stepped over here.
     */
    private void readVerifications(XmlPullParser parser, VastExtension extension) throws IOException, XmlPullParserException {
        String name;
        do {
            parser.next();
            name = parser.getName();

            if (parser.getEventType() == XmlPullParser.START_TAG &&
                    VastTags.TAG_VERIFICATION.equals(name)) {

                readVerification(parser, extension);
            }


        } while (!(parser.getEventType() == XmlPullParser.END_TAG &&
                VastTags.TAG_VERIFICATIONS.equals(name)));
    }

    /**
     * A Verification without a vendor attribute is skipped. "Moat" is matched ignoring case, while
     * "omid" is a case-sensitive substring match.
     */
    private void readVerification(XmlPullParser parser, VastExtension extension) throws IOException, XmlPullParserException {

        // Read before any next(), while the parser is still on the Verification start tag.
        String vendor = parser.getAttributeValue(NO_NAMESPACE,"vendor");
        String name = "";
        if ("Moat".equalsIgnoreCase(vendor)) {
            // The list is replaced for each Moat verification, so impressions holds only the
            // resources of the last one.
            extension.impressions = new ArrayList<>();
            do {
                parser.next();
                name = parser.getName();

                if (parser.getEventType() == XmlPullParser.START_TAG &&
                        VastTags.TAG_JAVASCRIPT_RESOURCE.equals(name)) {
                    // readVerificationResource returns null for a resource whose text is empty
                    // after trimming, and that null is still added.
                    extension.impressions.add(readVerificationResource(parser));

                }


            } while (!(parser.getEventType() == XmlPullParser.END_TAG &&
                    VastTags.TAG_VERIFICATION.equals(name)));

        }

        // No casing of "Moat" contains "omid", so at most one of the two loops runs and the parser
        // never advances past the Verification end tag twice.
        if (vendor != null && vendor.contains("omid")) {
            extension.companion = new CompanionInfo();
            // companion holds verification data here: resourceUrl gets the vendor string, width
            // the trimmed VerificationParameters text, and height the trimmed VerificationResource
            // text.
            extension.companion.resourceUrl = vendor;


            do {
                parser.next();
                name = parser.getName();

                if (parser.getEventType() == XmlPullParser.START_TAG &&
                        VastTags.TAG_VERIFICATION_PARAMETERS.equals(name)) {
                    extension.companion.width = readCdata(parser).trim();

                }
                if (parser.getEventType() == XmlPullParser.START_TAG &&
                        VastTags.TAG_VERIFICATION_RESOURCE.equals(name)) {
                    extension.companion.height = readCdata(parser).trim();

                }


            } while (!(parser.getEventType() == XmlPullParser.END_TAG &&
                    VastTags.TAG_VERIFICATION.equals(name)));

        }


    }

    private String readVerificationResource(XmlPullParser parser) throws IOException, XmlPullParserException {
        String resourceString = null;
        // id must be read before readCdata moves the parser off the start tag.
        String id = parser.getAttributeValue(NO_NAMESPACE, "id");
        String content = readCdata(parser).trim();


        // Example: id "v1" and content "a.js" give a TAG_JAVASCRIPT_RESOURCE start tag carrying
        // id="v1", a newline, a.js and the closing tag; a missing id becomes the text id="null"
        // through string concatenation.
        if (content != null && !TextUtils.isEmpty(content)) {
            resourceString = "<" + VastTags.TAG_JAVASCRIPT_RESOURCE + " id=\"" + id + "\">\n" + content + "</" + VastTags.TAG_JAVASCRIPT_RESOURCE + ">";
        }

        return resourceString;

    }

    /**
     * Entered on the CTA data start tag. Known children are matched ignoring case and read with
     * readText, and a repeated child replaces the earlier value, but the closing tag must match
     * TAG_CTA_DATA exactly. Every value read is also written to the debug log.
     */
    private AdUiInfo readCtaData(XmlPullParser parser) throws IOException, XmlPullParserException {
        String name;

        AdUiInfo ctaData = new AdUiInfo();
        do {
            parser.next();
            name = parser.getName();
            if (parser.getEventType() == XmlPullParser.START_TAG) {

                if (VastTags.TAG_CTA_TEXT.equalsIgnoreCase(name)) {
                    ctaData.ctaText = readText(parser);
                    Utility.showDebugLog("vmax", "CTA Text :: " + ctaData.ctaText);


                } else if (VastTags.TAG_CTA_BTN_COLOR.equalsIgnoreCase(name)) {
                    ctaData.ctaBtnColor = readText(parser);
                    Utility.showDebugLog("vmax", "ctaBtnColor :: " + ctaData.ctaBtnColor);

                } else if (VastTags.TAG_CTA_TEXT_COLOR.equalsIgnoreCase(name)) {
                    ctaData.ctaTextColor = readText(parser);
                    Utility.showDebugLog("vmax", "ctaTextColor :: " + ctaData.ctaTextColor);

                } else if (VastTags.TAG_ICON_URL.equalsIgnoreCase(name)) {
                    ctaData.iconUrl = readText(parser);
                    Utility.showDebugLog("vmax", "iconUrl :: " + ctaData.iconUrl);

                } else if (VastTags.TAG_TITLE_TEXT.equalsIgnoreCase(name)) {
                    ctaData.titleText = readText(parser);
                    Utility.showDebugLog("vmax", "titleText :: " + ctaData.titleText);

                } else if (VastTags.TAG_DESCRIPTION.equalsIgnoreCase(name)) {
                    ctaData.description= readText(parser);
                    Utility.showDebugLog("vmax", "description :: " + ctaData.description);

                } else if (VastTags.TAG_TITLE_TEXT_COLOR.equalsIgnoreCase(name)) {
                    ctaData.titleTextColor = readText(parser);
                    Utility.showDebugLog("vmax", "titleTextColor :: " + ctaData.titleTextColor);

                } else if (VastTags.TAG_DESCRIPTION_COLOR.equalsIgnoreCase(name)) {
                    ctaData.descriptionColor = readText(parser);
                    Utility.showDebugLog("vmax", "descriptionColor :: " + ctaData.descriptionColor);

                }

            }

        } while (!(parser.getEventType() == XmlPullParser.END_TAG &&
                VastTags.TAG_CTA_DATA.equals(name)));

        return ctaData;

    }

    /**
     * Attribute mapping does not follow the field names: id goes to adTitle and sequence goes to
     * adId.
     */
    private VastAdDetail readCreative(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        String name;
        VastAdDetail creative = new VastAdDetail();
        // companions collects every Companion from all CompanionAds blocks of this detail; linear
        // stays null without a Linear child, and a second Linear replaces the first.
        creative.companions = new ArrayList<>();
        creative.adTitle = parser.getAttributeValue(NO_NAMESPACE, "id");
        creative.adId = parser.getAttributeValue(NO_NAMESPACE, "sequence");
        while (!((parser.next() == XmlPullParser.END_TAG) &&
                (VastTags.TAG_AD_DETAIL.equalsIgnoreCase(parser.getName())))) {
            name = parser.getName();
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if ("Linear".equalsIgnoreCase(name)) {
                creative.linear = readLinear(parser);
            } else if ("CompanionAds".equalsIgnoreCase(name)) {

                readCompanions(parser, creative.companions);
            }

        }
        return creative;
    }


    /**
     * Entered on the MediaFiles start tag; each MediaFile start tag goes to readMediaFile, which
     * returns on that file's end tag, and the loop stops on the MediaFiles end tag.
     */
    private void readMediaFiles(XmlPullParser parser, VastLinear linear)
            throws XmlPullParserException, IOException {
        String name;
        while (!((parser.next() == XmlPullParser.END_TAG) &&
                ("MediaFiles".equalsIgnoreCase(parser.getName())))) {
            name = parser.getName();

            if (parser.getEventType() == XmlPullParser.START_TAG &&
                    "MediaFile".equalsIgnoreCase(name)) {
                readMediaFile(parser, linear.mediaFiles);

            }
        }
    }

    private void readMediaFile(XmlPullParser parser, List<MediaFile> mediaFiles)
            throws XmlPullParserException, IOException {
        MediaFile mediaFile = new MediaFile();

        // Entered on the MediaFile start tag. Attributes are taken first because readText then
        // moves to the end tag, where they can no longer be read; the end-tag block then filters
        // and breaks, so a text-only MediaFile finishes in one pass.
        while (true) {
            String name = parser.getName();

            if (parser.getEventType() == XmlPullParser.START_TAG
                    && "MediaFile".equalsIgnoreCase(name)) {

                // Attributes are kept as raw strings, or null when absent; nothing is converted to
                // numbers here.
                mediaFile.width = parser.getAttributeValue(NO_NAMESPACE, "width");
                mediaFile.height = parser.getAttributeValue(NO_NAMESPACE, "height");
                mediaFile.type = parser.getAttributeValue(NO_NAMESPACE, "type");
                mediaFile.delivery = parser.getAttributeValue(NO_NAMESPACE, "delivery");
                mediaFile.bitrate = parser.getAttributeValue(NO_NAMESPACE, "bitrate");
                mediaFile.scalable = parser.getAttributeValue(NO_NAMESPACE, "scalable");
                mediaFile.maintainAspectRatio = parser.getAttributeValue(NO_NAMESPACE, "maintainAspectRatio");
            }

            if (parser.getEventType() == XmlPullParser.START_TAG &&
                    "MediaFile".equalsIgnoreCase(parser.getName())) {
                String url = readText(parser);
                if (url != null) {
                    // Leading and trailing whitespace around the URL text is removed.
                    mediaFile.url = url.trim();
                }

            }
            if (parser.getEventType() == XmlPullParser.END_TAG &&
                    "MediaFile".equalsIgnoreCase(parser.getName())) {

                // only media files with a supported MIME type are kept
                if (!TextUtils.isEmpty(mediaFile.type)) {
                    // Example: type "Video/MP4" matches "video/mp4", and the break adds the file
                    // only once; "video/quicktime" or a missing type drops the file without any
                    // error.
                    for (String mime : mimeTypes) {
                        if (mediaFile.type.equalsIgnoreCase(mime)) {

                            mediaFiles.add(mediaFile);
                            break;
                        }
                    }
                }

                // Breaking here leaves the parser on the MediaFile end tag, which readMediaFiles
                // steps past with its next().
                break;
            }
            parser.next();
        }
    }

    /**
     * Static and package-private: a type added here applies to every parser instance from then on,
     * and a duplicate entry changes nothing because matching stops at the first hit.
     */
    static void addMimeType(String type) {
        mimeTypes.add(type);
    }

    static {
        // Runs once when the class is initialized, before any parse reads the list.
        addMimeType("video/mp4");
        addMimeType("application/x-mpegURL");
        addMimeType("video/3gpp");
        addMimeType("video/x-flv");
        addMimeType("video/webm");
        addMimeType("video/x-matroska");
        addMimeType("audio/mp3");
        addMimeType("audio/mpeg");
        addMimeType("mp3-audio/mpeg");
        addMimeType("audio/ogg");
    }

    private VastLinear readLinear(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        String name;
        VastLinear linear = new VastLinear();
        linear.trackingEvents = new ArrayList<TrackingEvent>();
        linear.mediaFiles = new ArrayList<MediaFile>();
        // skipoffset has to be read on the Linear start tag; it stays null when absent and is
        // logged as it is.
        linear.skipOffset = parser.getAttributeValue(NO_NAMESPACE, "skipoffset");

        Utility.showDebugLog("vmax", "skip offset = " + linear.skipOffset);
        while (!((parser.next() == XmlPullParser.END_TAG) &&
                ("Linear".equalsIgnoreCase(parser.getName())))) {
            name = parser.getName();
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getEventType() == XmlPullParser.START_TAG &&
                    "Duration".equalsIgnoreCase(name)) {
                // Duration is stored as the element's raw text, without conversion.
                linear.duration = readText(parser);
            } else if (("MediaFiles".equalsIgnoreCase(name))) {
                // Each sub-reader returns on its own end tag (MediaFiles, TrackingEvents or
                // VideoClicks), which the loop test then steps past.
                readMediaFiles(parser, linear);
            } else if (("TrackingEvents".equalsIgnoreCase(name))) {
                readLinearTracking(parser, linear);
            } else if (("VideoClicks".equalsIgnoreCase(name))) {
                readVideoClicks(parser, linear);
            }
        }
        return linear;
    }

    private void readLinearTracking(XmlPullParser parser, VastLinear linear)
            throws XmlPullParserException, IOException {
        String name;
        while (!((parser.next() == XmlPullParser.END_TAG) &&
                ("TrackingEvents".equalsIgnoreCase(parser.getName())))) {
            name = parser.getName();
            if (parser.getEventType() == XmlPullParser.START_TAG &&
                    "Tracking".equalsIgnoreCase(name)) {
                TrackingEvent trackingEvent = new TrackingEvent();
                // The event attribute must be read before readText moves to the end tag; events
                // are appended in document order, and duplicates are kept.
                trackingEvent.eventName = parser.getAttributeValue(NO_NAMESPACE, "event");
                trackingEvent.url = readText(parser);
                linear.trackingEvents.add(trackingEvent);
            }
        }
    }

    /**
     * Same walk as readLinearTracking, but it needs companion.trackingEvents to be non-null, which
     * readCompanions ensures when a Companion starts.
     */
    private void readCompanionTracking(XmlPullParser parser, VastCreative companion)
            throws XmlPullParserException, IOException {
        String name;
        while (!((parser.next() == XmlPullParser.END_TAG) &&
                ("TrackingEvents".equalsIgnoreCase(parser.getName())))) {
            name = parser.getName();
            if (parser.getEventType() == XmlPullParser.START_TAG &&
                    "Tracking".equalsIgnoreCase(name)) {
                TrackingEvent trackingEvent = new TrackingEvent();
                trackingEvent.eventName = parser.getAttributeValue(NO_NAMESPACE, "event");
                trackingEvent.url = readText(parser);
                companion.trackingEvents.add(trackingEvent);
            }
        }

    }

    private void readCompanions(XmlPullParser parser, List<VastCreative> creatives)
            throws IOException, XmlPullParserException {
        String name;

        // Tracks the current Companion. Elements met before the first Companion are ignored
        // through the null check below; after a Companion ends the reference stays, so a resource
        // element later in the same CompanionAds still fills that companion until the next one
        // starts.
        VastCreative creative = null;

        while (!((parser.next() == XmlPullParser.END_TAG) &&
                ("CompanionAds".equalsIgnoreCase(parser.getName())))) {
            name = parser.getName();
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getEventType() == XmlPullParser.START_TAG &&
                    "Companion".equalsIgnoreCase(name)) {
                creative = new VastCreative();
                creative.companionClickTrackers = new ArrayList<ClickTracking>();
                // Added to the caller's list at once and filled in place as its children are read.
                creatives.add(creative);
                creative.trackingEvents = new ArrayList<TrackingEvent>();
            }
            if (parser.getEventType() == XmlPullParser.START_TAG &&
                    "Companion".equalsIgnoreCase(name)) {
                // The parser is still on the Companion start tag, so its attributes are available.
                creative.height = parser.getAttributeValue(NO_NAMESPACE, "height");
                creative.width = parser.getAttributeValue(NO_NAMESPACE, "width");
                creative.id = parser.getAttributeValue(NO_NAMESPACE, "id");
            }

            if (creative != null) {
                if (parser.getEventType() == XmlPullParser.START_TAG &&
                        "HTMLResource".equalsIgnoreCase(name)) {
                    creative.htmlResource = readText(parser);
                }
                if (parser.getEventType() == XmlPullParser.START_TAG &&
                        "StaticResource".equalsIgnoreCase(name)) {
                    creative.staticResource = readText(parser);
                }
                if (parser.getEventType() == XmlPullParser.START_TAG &&
                        "IFrameResource".equalsIgnoreCase(name)) {
                    creative.iframeResource = readText(parser);
                }
                if (parser.getEventType() == XmlPullParser.START_TAG &&
                        "CompanionClickThrough".equalsIgnoreCase(name)) {
                    creative.companionClickThrough = readText(parser);
                }
                // No event check is needed because the continue above lets only start tags
                // through.
                if ("TrackingEvents".equalsIgnoreCase(name)) {
                    readCompanionTracking(parser, creative);
                }
                if (parser.getEventType() == XmlPullParser.START_TAG &&
                        "CompanionClickTracking".equalsIgnoreCase(name)) {
                    // Each click-tracking URL gets its own ClickTracking and is appended,
                    // duplicates included.
                    creative.companionClickTrackers.add(new ClickTracking(readText(parser)));

                }

            }
        }
    }

    private void readVideoClicks(XmlPullParser parser, VastLinear linear)
            throws XmlPullParserException, IOException {
        VastClickTrackers videoClicks = new VastClickTrackers();
        videoClicks.clickTrackers = new ArrayList<ClickTracking>();
        // Attached before the loop, so an empty VideoClicks still gives an object with an empty
        // tracker list, and a second VideoClicks replaces the first.
        linear.videoClicks = videoClicks;
        while (!((parser.next() == XmlPullParser.END_TAG) &&
                ("VideoClicks".equalsIgnoreCase(parser.getName())))) {

            // The event type is tested first, so getName, which is null for text events, is only
            // called on a tag before equalsIgnoreCase.
            if (parser.getEventType() == XmlPullParser.START_TAG &&
                    parser.getName().equalsIgnoreCase("ClickThrough")) {
                videoClicks.clickThrough = readText(parser);
            } else if (parser.getEventType() == XmlPullParser.START_TAG &&
                    parser.getName().equalsIgnoreCase("ClickTracking")) {
                videoClicks.clickTrackers.add(new ClickTracking(readText(parser)));
            }


        }
    }

    /**
     * Returns null only when the factory cannot create or configure the parser; the stack trace is
     * printed, and readAd then returns a response with ads unset.
     */
    private XmlPullParser createParser(String xmlStr) {

        try {
            XmlPullParserFactory xmlFactoryObject;
            xmlFactoryObject = XmlPullParserFactory.newInstance();
            final XmlPullParser xpp;
            // With namespace awareness, getName returns local names without any prefix, which is
            // what the tag comparisons in the readers expect.
            xmlFactoryObject.setNamespaceAware(true);
            xpp = xmlFactoryObject.newPullParser();
            xpp.setInput(new StringReader(xmlStr));
            // Each reader loops until its end tag. A truncated document keeps answering
            // END_DOCUMENT, so reading past it throws instead of looping for ever.
            return (XmlPullParser) Proxy.newProxyInstance(XmlPullParser.class.getClassLoader(),
                    new Class[]{XmlPullParser.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // Only methods whose names start with next are guarded, and the check
                            // uses the state before the call, so the call that reaches
                            // END_DOCUMENT returns normally and the next one throws.
                            if (method.getName().startsWith("next") && xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
                                throw new XmlPullParserException("Unexpected end of document");
                            }
                            try {
                                return method.invoke(xpp, args);
                            } catch (InvocationTargetException e) {
                                // Rethrowing the cause gives callers the parser's own
                                // XmlPullParserException or IOException instead of a reflection
                                // wrapper.
                                throw e.getCause();
                            }
                        }
                    });
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        }
    }


    private String readCdata(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // Entered on a start tag. If text follows, it is returned untrimmed and nextTag moves to
        // the element's end tag; an empty element returns "" and leaves the parser on its end tag.
        // next() reports CDATA sections as TEXT.
        if (parser.next() == XmlPullParser.TEXT) {
            String result = parser.getText();
            parser.nextTag();


            return result;
        } else {
            return "";
        }
    }

    private String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = null;
        // nextText returns the element's text, an empty string for an empty element, and normally
        // leaves the parser on the END_TAG.
        result = parser.nextText();
        // a tag should end otherwise
        // the XML structure is incorrect
        if (parser.getEventType() != XmlPullParser.END_TAG) {

            parser.nextTag();
        }

        return result;
    }
}
