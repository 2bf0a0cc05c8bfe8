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

    /**
     * Returns a flat list in document order, so every parent comes before its children. Top-level
     * regions get "" as their parent code.
     */
    public static List<AreaDTO> regions() throws IOException {
        List<AreaDTO> dictList = new ArrayList<>();
        Element rootElement;
        try (InputStream resourceAsStream = RegionUtils.class.getResourceAsStream("/dicts/cities.xml")) {
            rootElement = Dom4jUtils.getRoot(StringUtils.join(IOUtils.readLines(resourceAsStream), ""));
        }
        Element dictElement = rootElement.element("dict");
        parseDict(dictList, null, dictElement);
        return dictList;
    }

    @SuppressWarnings("unchecked")
    private static void parseDict(List<AreaDTO> dictList, AreaDTO dictDTO, Element dictElement) {
        Iterator iterator = dictElement.elements().iterator();
        while (iterator.hasNext()) {
            Element element = (Element) iterator.next();
            String name = element.getName();
            if (name.equals("key")) {
                String keyValue = element.getStringValue();
                String[] codeNameArray = string2array(keyValue);

                AreaDTO tempDTO = new AreaDTO();
                tempDTO.setCode(codeNameArray[0]);
                tempDTO.setName(codeNameArray[1]);
                tempDTO.setParent(dictDTO != null ? dictDTO.getCode() : "");

                dictList.add(tempDTO);
                Element children = (Element) iterator.next();
                if (children.getName().equals("array")) {
                    parseArray(dictList, tempDTO, children);
                } else if (children.getName().equals("dict")) {
                    parseDict(dictList, tempDTO, children);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void parseArray(List<AreaDTO> dictList, AreaDTO dictDTO, Element children) {
        Iterator iterator = children.elements().iterator();
        while (iterator.hasNext()) {
            Element element = (Element) iterator.next();
            AreaDTO tempAreaDTO = new AreaDTO();
            tempAreaDTO.setParent(dictDTO.getCode());
            String[] strings = string2array(element.getText());
            tempAreaDTO.setName(strings[1]);
            tempAreaDTO.setCode(strings[0]);
            dictList.add(tempAreaDTO);
        }
    }

    /**
     * Fixed-width split: the first 6 characters are the code and the rest is the name, e.g.
     * "123456Name" gives ["123456", "Name"]. Input shorter than 6 characters throws
     * StringIndexOutOfBoundsException.
     */
    private static String[] string2array(String codeName) {
        return new String[]{codeName.substring(0, 6), codeName.substring(6)};
    }

}
