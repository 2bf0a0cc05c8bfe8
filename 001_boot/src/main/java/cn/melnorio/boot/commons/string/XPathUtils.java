/*
 * Parses XML from a stream, a string or a file into a DOM Document, and runs XPath expressions
 * over it to return either the first matching node or all matches. The string and file overloads
 * open a stream, pass it to the stream parser and close it afterwards. The finders build a new
 * XPathFactory and compile the expression on each call.
 */
package cn.melnorio.boot.commons.string;

import cn.melnorio.boot.exception.BusinessException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtils {

	public static final Document getDocument(InputStream input) throws BusinessException {
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// block external entities and DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// XInclude processing is off, and entity references stay as reference nodes in the
			// tree instead of being replaced by their text.
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			final DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(input);
		} catch (Exception e) {
			throw new BusinessException("Get Document Fail", e);
		}
	}

	public static final Document getDocument(String resource) throws BusinessException {
		InputStream input = null;
		try {
			input = new ByteArrayInputStream(resource.getBytes(StandardCharsets.UTF_8));
			return getDocument(input);
		} catch (Exception e) {
			throw new BusinessException("Get Document By String Fail", e);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	public static final Document getDocument(File file) throws BusinessException {
		FileInputStream input = null;
		try {
			input = new FileInputStream(file);
			return getDocument(input);
		} catch (FileNotFoundException e) {
			throw new BusinessException("Get Document By File Fail", e);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	/**
	 * Returns a new factory on each call; the finders below build their own.
	 */
	public static final XPathFactory getXPathFactory() {
		return XPathFactory.newInstance();
	}

	public static final Node findElement(Document document, String xpathExp) throws BusinessException {
		try {
			final XPathFactory factory = XPathFactory.newInstance();
			final XPath xpath = factory.newXPath();
			final XPathExpression expression = xpath.compile(xpathExp);
			// With NODE the result is the first match in document order, or null when nothing
			// matches.
			final Object result = expression.evaluate(document, XPathConstants.NODE);
			return (Node) result;
		} catch (Exception e) {
			throw new BusinessException("FindElements fail", e);
		}
	}

	public static final NodeList findElements(Document document, String xpathExp) throws BusinessException {
		try {
			final XPathFactory factory = XPathFactory.newInstance();
			final XPath xpath = factory.newXPath();
			final XPathExpression expression = xpath.compile(xpathExp);
			// NODESET returns every match, and an empty list rather than null when nothing
			// matches.
			final Object result = expression.evaluate(document, XPathConstants.NODESET);
			return (NodeList) result;
		} catch (Exception e) {
			throw new BusinessException("FindElements fail", e);
		}
	}
}
