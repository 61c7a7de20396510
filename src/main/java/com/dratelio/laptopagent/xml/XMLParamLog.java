/*
 * Describes one log file for XML transfer: its name as an attribute, and its transfer encoding,
 * two URIs, size, checksums and sent marker as elements, plus a nested meta element carrying
 * http-equiv and content attributes. Equality compares only the name, meta, encoding and uri_inc
 * value, with Meta supplying its own two-field comparison. Both classes return a constant hash
 * code, so hash-based collections stay consistent with those comparisons.
 */
package com.dratelio.laptopagent.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class XMLParamLog {

	private String name;
	private String encoding;
	private String uriInc;
	private String uriRef;
	private String fileSize;
	private String md5;
	private String sha1;
	/**
	 * The nested meta element, compared in equals through Meta.equals.
	 */
	private Meta meta;
	private String sent;

	@XmlElement(name = "sent")
	public final String getSent() {
		return sent;
	}

	public final void setSent(String sentData) {
		this.sent = sentData;
	}

	@XmlElement(name = "meta")
	public final Meta getMeta() {
		return meta;
	}

	public final void setMeta(Meta newmeta) {
		this.meta = newmeta;
	}

	public final void setName(String filename) {
		this.name = filename;
	}

	@XmlAttribute(name = "name")
	public final String getName() {
		return this.name;
	}

	public final void setEncoding(String encodingvalue) {
		this.encoding = encodingvalue;
	}

	/**
	 * The encoding field binds to transfer_encoding, not to encoding.
	 */
	@XmlElement(name = "transfer_encoding")
	public final String getEncoding() {
		return this.encoding;
	}

	public final void setUriInc(String uri) {
		this.uriInc = uri;
	}

	@XmlElement(name = "uri_inc")
	public final String getUriInc() {
		return this.uriInc;
	}

	public final void setUriRef(String uriReference) {
		this.uriRef = uriReference;
	}

	@XmlElement(name = "uri_ref")
	public final String getUriRef() {
		return this.uriRef;
	}

	@XmlElement(name = "md5")
	public final String getMd5() {
		return md5;
	}

	public final void setMd5(String md5sum) {
		this.md5 = md5sum;
	}

	@XmlElement(name = "sha1")
	public final String getSha1() {
		return sha1;
	}

	public final void setSha1(String shal) {
		this.sha1 = shal;
	}

	@XmlElement(name = "file_size")
	public final String getFileSize() {
		return fileSize;
	}

	public final void setFileSize(String fileSizevalue) {
		this.fileSize = fileSizevalue;
	}

	/**
	 * Holds the two attributes of the meta element. It is a static nested class, so JAXB can
	 * create it without an enclosing XMLParamLog.
	 */
	public static class Meta {

		private String httpEquiv;
		private String content;

		@XmlAttribute(name = "http-equiv")
		public final String getHttpEquiv() {
			return this.httpEquiv;
		}

		public final void setHttpEquiv(String httpEqui) {
			this.httpEquiv = httpEqui;
		}

		@XmlAttribute(name = "content")
		public final String getContent() {
			return this.content;
		}

		public final void setContent(String newcontent) {
			this.content = newcontent;
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Meta input = (Meta) obj;
			boolean contentMatches = false;
			boolean httpMatches = false;

			if (this.getContent() == null && input.getContent() == null) {
				contentMatches = true;
			} else if (this.getContent() == null || input.getContent() == null) {
				return false;
			}

			if (this.getHttpEquiv() == null && input.getHttpEquiv() == null) {
				httpMatches = true;
			} else if (this.getHttpEquiv() == null || input.getHttpEquiv() == null) {
				return false;
			}

			if (!contentMatches && this.getContent().equals(input.getContent())) {
				contentMatches = true;
			}

			if (!httpMatches && this.getHttpEquiv().equals(input.getHttpEquiv())) {
				httpMatches = true;
			}

			return contentMatches && httpMatches;
		}

		@Override
		public final int hashCode() {
			// The constant hash keeps equal Meta objects on the same hash code.
			return 0;
		}
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		XMLParamLog input = (XMLParamLog) obj;
		boolean nameMatches = false;
		boolean metaMatches = false;
		boolean encodMatches = false;
		boolean uriMatches = false;

		if (this.getName() == null && input.getName() == null) {
			nameMatches = true;
		} else if (this.getName() == null || input.getName() == null) {
			return false;
		}

		// A meta present on only one side ends the check. When both are present, the comparison
		// below delegates to Meta.equals.
		if (this.getMeta() == null && input.getMeta() == null) {
			metaMatches = true;
		} else if (this.getMeta() == null || input.getMeta() == null) {
			return false;
		}

		if (this.getEncoding() == null && input.getEncoding() == null) {
			encodMatches = true;
		} else if (this.getEncoding() == null || input.getEncoding() == null) {
			return false;
		}

		if (this.getUriInc() == null && input.getUriInc() == null) {
			uriMatches = true;
		} else if (this.getUriInc() == null || input.getUriInc() == null) {
			return false;
		}

		// This second pass runs only for fields that the both-null case has not already settled.
		if (!nameMatches && this.getName().equals(input.getName())) {
			nameMatches = true;
		}

		if (!metaMatches && this.getMeta().equals(input.getMeta())) {
			metaMatches = true;
		}

		if (!encodMatches && this.getEncoding().equals(input.getEncoding())) {
			encodMatches = true;
		}

		if (!uriMatches && this.getUriInc().equals(input.getUriInc())) {
			uriMatches = true;
		}

		return nameMatches && metaMatches && encodMatches && uriMatches;
	}

	@Override
	public final int hashCode() {
		return 0;
	}

	@Override
	public final String toString() {
		return "XMLParamLog [name=" + name + ", encoding=" + encoding + ", uriInc=" + uriInc + ", uriRef=" + uriRef
				+ ", fileSize=" + fileSize + ", md5=" + md5 + ", sha1=" + sha1 + ", meta=" + meta + ", sent=" + sent
				+ "]";
	}
}
