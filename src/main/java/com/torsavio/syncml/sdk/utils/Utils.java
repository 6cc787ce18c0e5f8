/*
 * Builds a server URL from the scheme and host of the input URL plus the path of the old URL. With
 * no old URL the input is returned unchanged, and with no input URL the old one is used. If the
 * input has no "://", the old URL is kept.
 */
package com.torsavio.syncml.sdk.utils;

public final class Utils {

	public static String extractServerUrl(final String oldUrl, String inputUrl) {
		System.out.println("-----------old url= " + oldUrl);
		System.out.println("-----------input url= " + inputUrl);
		if (oldUrl != null) {
			if (inputUrl == null) {
				inputUrl = oldUrl;
			} else {
				String resultUrl = oldUrl;
				try {
					int oldUrlBaseEndIdx = oldUrl.indexOf("/", oldUrl.indexOf("://") + 3);
					if (oldUrlBaseEndIdx == -1) {
						oldUrlBaseEndIdx = oldUrl.length();
					}
					int inputUrlTmpIdx = inputUrl.indexOf("://");
					if (inputUrlTmpIdx != -1) {
						int inputUrlBaseEndIdx = inputUrl.indexOf("/", inputUrlTmpIdx + 3);
						if (inputUrlBaseEndIdx == -1) {
							inputUrlBaseEndIdx = inputUrl.length();
						}
						resultUrl = inputUrl.substring(0, inputUrlBaseEndIdx)
								+ oldUrl.substring(oldUrlBaseEndIdx);
					}
				} catch (Exception e) {
					System.out.println("-----------extractServerUrl- "+e);
				}
				System.out.println("-----------result url= " + resultUrl);
				inputUrl = resultUrl;
			}
		} 
		return inputUrl;
	}
}
