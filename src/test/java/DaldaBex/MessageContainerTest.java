package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class MessageContainerTest {
   @Test
   void cloneKeepsHeaderAndExtensions() throws Exception {
      MessageContainer message = new MessageContainer();
      Vector attributes = new Vector(List.of("mustUnderstand=true"));
      message.getHeader().setContent(attributes, new Vector(List.of("eb=http://docs.oasis-open.org/ebxml-msg")));
      HeaderExtension extension = new HeaderExtension();
      extension.assign(new Vector(List.of("id=1")), new Vector());
      message.addExtension(extension);

      MessageContainer copy = (MessageContainer)message.clone();
      message.getHeader().getAttributes().clear();
      extension.getAttributeList().clear();
      assertEquals(List.of("mustUnderstand=true"), copy.getHeader().getAttributes());
      assertEquals(1, copy.getHeader().getNamespaces().size());
      Vector found = new Vector();
      copy.collectExtensions(found);
      assertEquals(1, found.size());
      assertEquals(List.of("id=1"), ((HeaderExtension)found.get(0)).getAttributeList());
   }
}
