/*
 * Maps a generated JSP or tag class name from several servlet containers back to its source
 * location. resolve picks the container kind by package prefix, splits the rest into folder and
 * file, decodes both with that kind's StringDecoder and turns the class suffix into an extension.
 * resolveJspMethod and applyIncludeMapping take a location from resolve and return a refined copy
 * or the same instance.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.tuple.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JspPathResolver {

	/**
	 * Each constant pairs a package prefix with an optional source folder, a tag flag and its
	 * container's decoder; findKind takes the first prefix match, so the tag prefixes must stay
	 * above the plain JSP ones that also match them.
	 */
	public static enum JspPathKind {

		JASPER_WEB_INF_TAG_DOT("org/apache/jsp/tag/web/", "WEB-INF/tags", true, StringDecoder.UNICODE_DECODER),
		JASPER_WEB_INF_TAG("org/apache/jsp/tag/web", "WEB-INF/tags", true, StringDecoder.UNICODE_DECODER),
		JASPER_META_INF_TAG_DOT("org/apache/jsp/tag/meta/", "META-INF/tags", true, StringDecoder.UNICODE_DECODER),
		JASPER_META_INF_TAG("org/apache/jsp/tag/meta", "META-INF/tags", true, StringDecoder.UNICODE_DECODER),
		JASPER_JSP("org/apache/jsp/", null, false, StringDecoder.UNICODE_DECODER),

		WAS_WEB_INF_TAG("com/ibm/ws/jsp/tagfile/webinf/", "WEB-INF/tags", true, StringDecoder.UNDERSCORE_HEX_DECODER),
		WAS_JSP("com/ibm/_jsp/", null, false, StringDecoder.UNDERSCORE_HEX_DECODER),

		WL_WEB_INF_TAG("jsp_servlet/_tags/", "WEB-INF/tags", true, StringDecoder.DECIMAL_DECODER),
		WL_JSP("jsp_servlet/", null, false, StringDecoder.DECIMAL_DECODER),

		RESIN_WEB_INF_TAG("_jsp/_web_22dinf/_tags/", "WEB-INF/tags", true, StringDecoder.HEX_DIGIT_DECODER),
		RESIN_JSP("_jsp", null, false, StringDecoder.HEX_DIGIT_DECODER),;

		public final String packagePrefix; // base package name
		private final String folderPrefix;
		private final boolean isTag;
		private final StringDecoder decoder;

		JspPathKind(String packagePrefix, String folderPrefix, boolean isTag, StringDecoder decoder) {
			this.packagePrefix = packagePrefix;
			this.folderPrefix = folderPrefix;
			this.isTag = isTag;
			this.decoder = decoder;
		}

		private String withFolderPrefix(String path) {
			if (folderPrefix != null) {
				return folderPrefix + '/' + path;
			} else {
				return path;
			}
		}

		private String decodeName(String name) {
			if (name != null) {
				return decoder.decode(name);
			} else {
				return name;
			}
		}

		/**
		 * Tags use the bare file name as className and default to ".tag"; pages leave className
		 * null and default to ".jsp" when no suffix matched.
		 */
		private JspLocation buildPath(String path, String fileNameWoSuffix, Suffix suffix) {
			if (isTag) {
				String extension = suffix != null ? suffix.extension : ".tag";
				return new JspLocation(this, path, fileNameWoSuffix + extension, fileNameWoSuffix);
			} else {
				String extension = suffix != null ? suffix.extension : ".jsp";
				return new JspLocation(this, path, fileNameWoSuffix + extension, null);
			}
		}
	}

	public static final JspPathKind[] KINDS = JspPathKind.values();

	/**
	 * Checked in order with endsWith, so "__jsp" matches before "_jsp". The file name keeps no
	 * extra '_' in that case, e.g. "a__jsp" becomes "a" + ".jsp".
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static final Pair<String, String>[] CLASS_SUFFIXES = new Pair[]{
		Pair.of("__jsp", ".jsp"),
		Pair.of("__jsp$TagState", ".jsp"),
		Pair.of("__jspx", ".jspx"),
		Pair.of("__jspx", ".jspx"),
		Pair.of("__tag", ".tag"),
		Pair.of("__tag", ".tag"),
		Pair.of("__tagx", ".tagx"),
		Pair.of("__tagx", ".tagx"),

		Pair.of("_jsp", ".jsp"),
		Pair.of("_jspx", ".jspx"),
		Pair.of("_tag", ".tag"),
		Pair.of("_tagx", ".tagx")
	};

	/**
	 * Captures everything before a trailing underscore-and-digits run.
	 */
	private static final Pattern NUMERIC_SUFFIX = Pattern.compile("(.*)_[0-9]+$");

	private static final class Suffix {

		private final String suffix;
		private final String extension;

		private Suffix(String suffix, String extension) {
			this.suffix = suffix;
			this.extension = extension;
		}
	}

	/**
	 * Returns null when no kind matches; prefixes use '/', so the name must be slash-separated
	 * there. Example: "org/apache/jsp/tag/web/foo_tag" picks the first constant, gets folder
	 * "WEB-INF/tags" and file "foo_tag", strips "_tag" and yields path "foo.tag" with className
	 * "foo".
	 */
	public JspLocation resolve(String className) {
		JspPathKind kind = findKind(className);
		if (kind != null) {
			String packageSuffix = className.substring(kind.packagePrefix.length());
			packageSuffix = kind.withFolderPrefix(packageSuffix.replace('.', '/'));

			String packageName = null;

			String fileName;
			int slashPos = packageSuffix.lastIndexOf('/');
			if (slashPos > -1 && slashPos < packageSuffix.length()) {
				packageName = packageSuffix.substring(0, slashPos);
				fileName = packageSuffix.substring(slashPos + 1);
			} else {
				// top level package
				fileName = packageSuffix;
			}

			packageName = kind.decodeName(packageName);
			fileName = kind.decodeName(fileName);

			Suffix suffix = findSuffix(fileName);
			if (suffix != null) {
				fileName = fileName.substring(0, fileName.length() - suffix.suffix.length());
			}

			return kind.buildPath(packageName, fileName, suffix);
		} else {
			return null;
		}
	}

	private static JspPathKind findKind(String className) {
		for (JspPathKind kind : KINDS) {
			if (className.startsWith(kind.packagePrefix)) {
				return kind;
			}
		}
		return null;
	}

	/**
	 * Only names starting with _jspx_meth_ change the result; others return the given location
	 * itself. The suffix is decoded strictly and a trailing _N dropped: with a JASPER kind
	 * "_jspx_meth_c_005fout_0" becomes "c:out_0", then className "c:out".
	 */
	public JspLocation resolveJspMethod(JspLocation path, String methodName) {
		if (methodName.startsWith("_jspx_meth_")) {
			String methodSuffix = methodName.substring("_jspx_meth_".length());
			String decodedMethodSuffix = path.kind.decoder.decodeStrict(methodSuffix);

			Matcher numberSuffixMatcher = NUMERIC_SUFFIX.matcher(decodedMethodSuffix);
			if (numberSuffixMatcher.matches()) {
				decodedMethodSuffix = numberSuffixMatcher.group(1);
			}

			return new JspLocation(path.kind, path.packageName, path.path, decodedMethodSuffix);
		} else if (methodName.equals("doTag")) {
			return path;
		} else if (methodName.equals("_jspService")) {
			return path;
		} else {
			return path;
		}
	}

	/**
	 * On null, buildPath appends the default extension to the whole decoded name.
	 */
	private static Suffix findSuffix(String path) {
		for (Pair<String, String> suffix : CLASS_SUFFIXES) {
			if (path.endsWith(suffix.left)) {
				return new Suffix(suffix.left, suffix.right);
			}
		}
		return null;
	}

	/**
	 * Looks up the SMAP entry for the location's path; with no parsed result, stratum or matching
	 * entry the input is returned unchanged.
	 */
	public JspLocation applyIncludeMapping(JspLocation jspLocation, String content) {
		SmapParser smapInfo = SmapParser.parse(content);
		if (smapInfo != null && smapInfo.stratum != null) {
			SmapParser.SmapFileEntry smapFileInfo = smapInfo.stratum.findFile(jspLocation.path);
			if (smapFileInfo != null) {
				String virtualFile = smapFileInfo.fileName;
				virtualFile = PathUtils.getFileName(virtualFile);

				String packageName = jspLocation.packageName;
				if (smapFileInfo.filePath != null) {
					packageName = PathUtils.getParentPath(smapFileInfo.filePath);
				}

				// Tag kinds whose mapped file ends in .tag or .tagx take the name before the last
				// dot, e.g. "bar.tagx" gives "bar"; others keep the current className.
				String jspMethod = jspLocation.className;

				if (jspLocation.kind.isTag && (virtualFile.endsWith(".tagx") || virtualFile.endsWith(".tag"))) {
					int dotPos = virtualFile.lastIndexOf('.');
					if (dotPos > -1) {
						jspMethod = virtualFile.substring(0, dotPos);
					}
				}

				return new JspLocation(jspLocation.kind, packageName, virtualFile, jspMethod);
			}
		}

		return jspLocation;
	}
}
