// Stands in for libGarleLin's statistics messages behind
// GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder (the maker's native build is not to
// be had): a message collects its pairs and, sent, is kept by EngineStandIn (getStatistics).
package GarleLin;

import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

@DoNotInstrument
@Implements(value = KeyValueDataMessageBuilder.class, isInAndroidSdk = false)
public class ShadowKeyValueDataMessageBuilder
{
  private String category;
  private final Map<String, String> values = new LinkedHashMap<String, String>();

  @Implementation
  protected static KeyValueDataMessageBuilder Create(String sCategory)
  {
    KeyValueDataMessageBuilder builder = ReflectionHelpers.callConstructor(KeyValueDataMessageBuilder.class);
    ShadowKeyValueDataMessageBuilder shadow = Shadow.extract(builder);
    shadow.category = sCategory;
    return builder;
  }

  @Implementation
  protected void Add(String sKey, String sValue)
  {
    values.put(sKey, sValue);
  }

  @Implementation
  protected void Add(String sKey, int iValue)
  {
    values.put(sKey, Integer.toString(iValue));
  }

  @Implementation
  protected void Send()
  {
    EngineStandIn.s().statistics.add(category + " " + values);
  }

  @Implementation
  protected void Release()
  {
    values.clear();
  }
}
