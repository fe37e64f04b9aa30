package de.galdalio.trainer.util;

import de.galdalio.trainer.GaldalioGlobals;
import de.jalmero.util.logging.Logger;

import java.io.File;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A helper class which provides methods to deal with html source code in
 * Galdalio.
 * 
 */
public class GaldalioHtmlUtil extends TrainerHtmlUtil {

	/**
	 * This hack removes span markups from a given html string and keeps their
	 * content. Spans starting with &lt;span id="pro"&gt; are left untouched.
	 * 
	 * @param html
	 *            the html which had to be validated by this hack.
	 * @return the validated html string.
	 */
	public static String questionSpanHack(String html) {
		try {
			String regex = "(<span.+?>)(.*?)(</span>)";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(html);
			while (m.find()) {
				if (!m.group(1).startsWith("<span id=\"pro\"")) {
					html = html.substring(0, m.start()) + m.group(2) + html.substring(m.end());
					m = p.matcher(html);
				}
			}
		} catch (IllegalStateException e) {
		}
		return html;
	}

	/**
	 * This hack redirects all rte image urls to the matching image files in
	 * the local resources directory and turns all image sources into file
	 * urls relative to the working directory. In demo mode the images are
	 * replaced by a demo image linking to the shop.
	 * 
	 * @param html
	 *            the html with images to redirect.
	 * @return the html with redirected image urls.
	 */
	public static String imageHack(String html) {
		// redirect rte images
		String regex = "(<img src=\"uploads/tx_wintestsuite/rte/RTEmagicC_)([\\w-]+?)(_\\d{2})?(\\.\\w{3})(\\.\\w{3})(\".*?)(/>)";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(html);
		while (m.find()) {
			log("image redirected: " + m.group());
			String url = "";
			if (GaldalioGlobals.isDemo()) {
				url = TrainerTextResources.getString("SHOP_URL");
				html = m.replaceFirst("<a href=\"" + url + "\">"
						+ "<img src=\"uploads/demo_bild.jpg\">" + "</img>"
						+ "</a>");
			} else {
				url = "resources/images/" + m.group(2) + m.group(4);
				File resource = new File(System.getProperty("user.dir"), url);
				if (!resource.exists()) {
					log(resource + " not found, looking up pro directory...");
					url = "resources/images_pro/" + m.group(2) + m.group(4);
				}
				resource = new File(System.getProperty("user.dir"), url);
				if (!resource.exists()) {
					log(resource + " not found, trying other options...");
					url = "resources/images/" + m.group(2) + m.group(3)
							+ m.group(4);
				}
				resource = new File(System.getProperty("user.dir"), url);
				if (!resource.exists()) {
					log(resource + " not found...");
					url = "resources/images_pro/" + m.group(2) + m.group(3)
							+ m.group(4);
				}
				resource = new File(System.getProperty("user.dir"), url);
				if (!resource.exists()) {
					url = "uploads/fehler.jpg";
					log(resource + " not found! Image is missing!");
				}
				html = m.replaceFirst("<img src=\"" + url + "\"" + "></img>");
			}

			p = Pattern.compile(regex);
			m = p.matcher(html);
		}
		// prefix all image paths with the working directory url
		try {
			html = html.replaceAll("img src=\"",
					"img src=\"" + new File(System.getProperty("user.dir"))
							.toURI().toURL().toString());
		} catch (MalformedURLException e) {
			log("Problems while transforming image urls in question html:", e);
		}
		return html;
	}

	/**
	 * Wraps every line which doesn't already start with a paragraph tag into
	 * a paragraph.
	 */
	public static String addParagraphsHack(String html) {
		String[] split = html.split("\n");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < split.length; i++) {
			if (split[i].startsWith("<p")) {
				sb.append(split[i]);
			} else {
				sb.append("<p>" + split[i] + "</p>");
			}
		}
		return sb.toString();
	}

	/**
	 * This hack converts &lt;link&gt;-links to real html links.
	 * 
	 * @param html
	 *            the html to work with.
	 * @return the converted html string.
	 */
	public static String convertLinks(String html) {
		String regex = "(<link ([:\\w\\-/\\.]+?)( .*?)*?>)(.+?)(</link>)";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(html);
		while (m.find()) {
			log("link redirected: " + m.group());
			html = m.replaceFirst(Matcher.quoteReplacement("<a href=\"" + m.group(2) + "\">"
					+ m.group(4) + "</a>"));
			p = Pattern.compile(regex);
			m = p.matcher(html);
		}
		return html;
	}

	/**
	 * A hack which converts links pointing to the fileadmin directory into
	 * file urls pointing to the local resources or uploads directory. Links
	 * to missing files are removed, keeping their text. Remaining links are
	 * converted by {@link #convertLinks(String)}.
	 * 
	 * @param html
	 *            the html to work with.
	 * @return the converted html string.
	 */
	public static String convertProLinks(String html) {
		String regex = "(<link fileadmin/([\\w\\-/]+?\\.\\w{3})( .*?)*?>)(.+?)(</link>)";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(html);
		while (m.find()) {
			log("pro link redirected: " + m.group());
			String url = "";
			File f = new File(new File(System.getProperty("user.dir"),
					"resources"), m.group(2));
			if (!f.exists()) {
				if (GaldalioGlobals.isDevMode()) {
					log("File not found: " + f);
				}
				f = new File(new File(System.getProperty("user.dir"), "uploads"),
						m.group(2));
			}
			if (!f.exists()) {
				if (GaldalioGlobals.isDemo()) {
					if (GaldalioGlobals.isDevMode()) {
						log("File not found: " + f);
					}
					f = new File(new File(System.getProperty("user.dir"),
							"uploads"), "demo_dokument.jpg");
				}
			}
			if (f.exists()) {
				log("Found file " + f);
				try {
					url = "<a href=\"" + f.toURI().toURL().toString() + "\">"
							+ m.group(4) + "</a>";
				} catch (MalformedURLException e) {
					log("Problems while transforming pro link in question html:",
							e);
				}
			} else {
				log("File not found! Removing link. (File: " + m.group(2) + ")");
				url = m.group(4);
			}

			html = m.replaceFirst(Matcher.quoteReplacement(url));
			p = Pattern.compile(regex);
			m = p.matcher(html);
		}
		return convertLinks(html);
	}

	public static String hidePortalText(String html) {
		String result = html;
		result = hideText("span", "class=\"portal\"", result);
		result = hideText("span", "id=\"portal\"", result);
		result = hideText("p", "class=\"portal\"", result);
		result = hideText("p", "id=\"portal\"", result);
		return result;
	}

	private static String hideText(String type, String idOrClass, String html) {
		String result = html;
		try {
			String regex = "(<" + type + " " + idOrClass + ">)(.*?)(</" + type
					+ ">)";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(result);
			while (m.find()) {
				result = m.replaceFirst("");
				m = p.matcher(result);
			}
		} catch (IllegalStateException e) {
		}
		return result;
	}

	private static void log(Object txt) {
		Logger l = Logger.getInstance();
		l.log(GaldalioHtmlUtil.class, txt);
	}

	private static void log(Object txt, Throwable e) {
		Logger l = Logger.getInstance();
		l.log(GaldalioHtmlUtil.class, txt, e);
	}

}
