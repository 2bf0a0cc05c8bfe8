/*
 * Reads the bundled XML region dictionary and flattens it into a list of AreaDTO, each holding its
 * code, name and parent code. regions loads the file and passes its top "dict" element to
 * parseDict. parseDict walks pairs of a key followed by its value and recurses into nested dicts;
 * it hands arrays to parseArray for leaf entries. A parent is always added to the list before its
 * children.
 */
package cn.melnorio.boot.commons.dicts;

import cn.melnorio.boot.commons.domain.AreaDTO;
import cn.melnorio.boot.commons.io.IOUtils;
import cn.melnorio.boot.commons.string.Dom4jUtils;
import cn.melnorio.boot.commons.string.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class RegionUtils {

    public static List<AreaDTO> regions() throws IOException {
        List<AreaDTO> dictList = new ArrayList<>();
        Element rootElement;
        try (InputStream resourceAsStream = RegionUtils.class.getResourceAsStream("/dicts/cities.xml")) {
            // The lines are joined with no separator, so line breaks in the file do not reach the
            // parser.
            rootElement = Dom4jUtils.getRoot(StringUtils.join(IOUtils.readLines(resourceAsStream), ""));
        }
        Element dictElement = rootElement.element("dict");
        // A null parent gives every top-level entry an empty parent code.
        parseDict(dictList, null, dictElement);
        return dictList;
    }

    @SuppressWarnings("unchecked")
    private static void parseDict(List<AreaDTO> dictList, AreaDTO parentDTO, Element dictElement) {
        Iterator iterator = dictElement.elements().iterator();
        while (iterator.hasNext()) {
            Element element = (Element) iterator.next();
            String name = element.getName();
            if (name.equals("key")) {
                String keyValue = element.getStringValue();
                String[] codeNameArray = string2array(keyValue);

                AreaDTO areaDTO = new AreaDTO();
                areaDTO.setCode(codeNameArray[0]);
                areaDTO.setName(codeNameArray[1]);
                areaDTO.setParent(parentDTO != null ? parentDTO.getCode() : "");

                dictList.add(areaDTO);
                // The second next() takes the value that belongs to the key, so the loop never
                // treats it as a key. A key that is the last child throws NoSuchElementException.
                Element children = (Element) iterator.next();
                // A value that is neither an array nor a dict is consumed and ignored.
                if (children.getName().equals("array")) {
                    parseArray(dictList, areaDTO, children);
                } else if (children.getName().equals("dict")) {
                    parseDict(dictList, areaDTO, children);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void parseArray(List<AreaDTO> dictList, AreaDTO parentDTO, Element children) {
        Iterator iterator = children.elements().iterator();
        while (iterator.hasNext()) {
            Element element = (Element) iterator.next();
            AreaDTO areaDTO = new AreaDTO();
            areaDTO.setParent(parentDTO.getCode());
            String[] codeNameArray = string2array(element.getText());
            areaDTO.setName(codeNameArray[1]);
            areaDTO.setCode(codeNameArray[0]);
            dictList.add(areaDTO);
        }
    }

    /**
     * The first six characters are the code and the rest is the name: "123456Name" gives code
     * "123456" and name "Name". Input shorter than six characters throws
     * StringIndexOutOfBoundsException.
     */
    private static String[] string2array(String codeName) {
        return new String[]{codeName.substring(0, 6), codeName.substring(6)};
    }

}
