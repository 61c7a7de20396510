/*
 * Holds the XML description of the DDSMessage struct: five string members, nested in modules that
 * mirror the package. DDSMessageTypeSupport passes it to FooTypeSupportImpl.Alloc together with
 * its key list, messageID.
 */
package com.dratelio.server.message;

public final class DDSMessageMetaHolder
{
	public static String[] metaDescriptor =
	{
		"<MetaData version=\"1.0.0\"><Module name=\"com\">" +
			"<Module name=\"dratelio\"><Module name=\"server\">" +
			"<Module name=\"message\">" +
			"<Struct name=\"DDSMessage\">" +
					"<Member name=\"messageID\"><String/></Member>" +
					"<Member name=\"deviceSerialType\"><String/></Member>" +
					"<Member name=\"messageType\"><String/></Member>" +
					"<Member name=\"actionType\"><String/></Member>" +
					"<Member name=\"message\"><String/></Member>" +
			"</Struct></Module></Module></Module></Module></MetaData>"
	};
} // end DDSMessageMetaHolder
