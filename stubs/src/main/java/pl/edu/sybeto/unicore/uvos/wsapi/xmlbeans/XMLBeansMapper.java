package pl.edu.sybeto.unicore.uvos.wsapi.xmlbeans;

import java.util.Arrays;

import pl.edu.sybeto.unicore.uvos.api.Attribute;
import pl.edu.sybeto.unicore.uvos.api.Group;
import xmlbeans.pl.edu.icm.uvos.internal.AttributeXType;
import xmlbeans.pl.edu.icm.uvos.internal.GroupXType;

/** Stand-in for the VO server's mapping of XML types to API objects. */
public class XMLBeansMapper {
	public static Group map2APIGroup(GroupXType group) {
		return new Group(group.getPath());
	}

	public static Attribute map2APIAttribute(AttributeXType attribute) {
		return new Attribute(attribute.getName(), Arrays.asList(attribute.getValueArray()));
	}
}
