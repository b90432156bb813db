/*
 * Builds one achievement from an attribute-encoded text: id is trimmed, name and info are copied
 * as read, and unlocked is true only when the ach attribute trims to "1".
 */
package unnamed;

public final class Achievement
{
   public String id;
   public String name;
   public String info;
   public boolean unlocked = false;

   public Achievement(String text)
   {
      // A null text leaves every field at its default, and any exception is swallowed, keeping
      // whatever was assigned before it.
      try
      {
         if(text != null)
         {
            if((id = TextUtils.getAttribute("id", text)) != null)
            {
               id = id.trim();
            }
            name = TextUtils.getAttribute("name", text);
            info = TextUtils.getAttribute("info", text);
            TextUtils.getAttribute("url", text);
            String ach;
            if((ach = TextUtils.getAttribute("ach", text)) != null && ach.trim().equals("1"))
            {
               unlocked = true;
            }
            else
            {
               unlocked = false;
            }
         }
         return;
      }
      catch(Exception e2)
      {
         return;  
      }
   }
}
