/*
 * Builds, when the class loads, a static tree of settings pages for the in-car UI. Each page holds
 * Items that describe a menu link, toggle, choice list, number, action or read-only value, bound
 * to a local HTTP endpoint and a field. The static initializer uses a small builder. begin puts
 * the current id, title and a fresh row list into static fields, the helper methods append Items
 * to that list, and end freezes it into a Page added to pages. Calls must therefore follow begin,
 * add, end order, which the single-threaded class initialization provides. page looks pages up by
 * id, and a MENU item names the page it opens.
 */
package com.zendaren.keyremap;

public final class NativeSettingsCatalog {
    /**
     * Kind codes stored in Item.kind. The values are arbitrary but must stay distinct.
     */
    public static final int MENU = 0, TOGGLE = 1, CHOICE = 2, NUMBER = 3, ACTION = 4, INFO = 5, BIT = 6, FEATURE = 7;

    public static final class Item {
        public final String id;
        public final String label;
        public final int kind;
        public final String endpoint;
        /**
         * For MENU items this holds the target page id. Key-map items use the form key:code:slot.
         */
        public final String field;
        public final String hint;
        public final String[] values;
        public final String[] names;
        public final int min;
        public final int max;
        Item(String id, String label, int kind, String endpoint, String field, String hint,
             String[] values, String[] names, int min, int max) {
            this.id=id; this.label=label; this.kind=kind; this.endpoint=endpoint; this.field=field; this.hint=hint;
            this.values=values; this.names=names; this.min=min; this.max=max;
        }
        /**
         * Maps a raw value to its label by position, so values and names must be the same length
         * and index-aligned. For example, "cp" is values[2] on the role choice and displays as
         * names[2]. A null value means not yet read, and a value with no match is shown as is.
         */
        public String display(String value) {
            if(value == null) return "Reading...";
            if(values != null) for(int i=0;i<values.length;i++) if(values[i].equals(value)) return names[i];
            return value;
        }
        /**
         * True only for the two endpoints whose hints say a change restarts the head unit.
         */
        public boolean reboot() {
            return "/api/wireless-role".equals(endpoint) || "/api/devmode".equals(endpoint);
        }
    }
    public static final class Page {
        public final String id;
        public final String title;
        public final Item[] items;
        /**
         * Copies the rows into a fixed array, so the Page keeps its own item list.
         */
        Page(String id, String title, java.util.Vector rows) {
            this.id=id; this.title=title; this.items=new Item[rows.size()]; rows.copyInto(items);
        }
    }

    /**
     * Every page in definition order. Lookups scan it from the start, so a duplicate id would hide
     * the later page.
     */
    private static final java.util.Vector pages = new java.util.Vector();
    /**
     * Builder state shared by begin, add and end. It has meaning only while the static initializer
     * runs.
     */
    private static java.util.Vector rows;
    private static String id;
    private static String title;
    private static final String KEYS = "/api/keymap";
    public static final String[] FEATURE_KEYS = new String[] {
        "projection", "branding", "cluster", "cluster_aa", "telemetry", "controls", "keymap"
    };

    static {
        // Each menu id here must match a page built later by begin, or page throws for it.
        begin("root", "Germanium");
            menu("projection", "Projection"); menu("cluster", "Cluster"); menu("controls", "Controls");
            menu("developer", "Developer");
            menu("about", "About");
        end();
        begin("projection", "Projection");
            // The four role values pair one-to-one with the four display names. This endpoint is
            // one of the two that reboot reports as restarting.
            choice("role", "Wireless role", "/api/wireless-role", "",
                "Changing role restarts the head unit", new String[]{"off","aa","cp","telemetry"},
                new String[]{"Wired projection only","Wireless Android Auto","Wireless CarPlay","RaceCapture"});
            choice("usb","Connection preference","/api/usbprotect","",
                "Applies to Android Auto and CarPlay", new String[]{"off","on"},
                new String[]{"Wired preferred","Wireless preferred"});
        end();
        begin("developer", "Developer");
            toggle("web","Developer web access","/api/developer-web","",
                "Browser access; in-car settings stay available");
            toggle("scanning","Allow scans during projection","/api/wifiprojectionscan","",
                "May interrupt wireless projection");
            toggle("oemdev","OEM development mode","/api/devmode","",
                "Changes OEM debug services and restarts the head unit");
        end();
        // Each cl-prefixed menu opens a page that a clusterItem call below builds, or the clboot
        // page.
        begin("cluster", "Cluster");
            choice("temperatureLabels","Temperature labels","/api/temperature-labels","",
                "Applies to telemetry and maps", new String[]{"words", "icons"},
                new String[]{"WATER / OIL", "Icons"});
            menu("clmap", "AA/CP Map");
            menu("clturncard", "AA/CP Direction Card");
            menu("cltbt", "Germanium Turn By Turn");
            menu("cltelemetry1", "Performance / Lap Times");
            menu("cltelemetry2", "Performance / TBT");
            menu("clboot", "Default Screen at Boot");
        end();
        // Each call builds its own page, "cl" plus the suffix. For example, "tbt" yields page
        // "cltbt" with toggles bound to /api/cluster-item-tbt.
        clusterItem("map","AA/CP Map");
        clusterItem("turncard","AA/CP Direction Card");
        clusterItem("tbt", "Germanium Turn By Turn");
        clusterItem("telemetry1", "Performance / Lap Times");
        clusterItem("telemetry2", "Performance / TBT");
        // Startup values reuse the cluster suffixes plus "last". bootChoiceAllowed tests the same
        // keys against a mask of enabled displays.
        begin("clboot","Default Screen at Boot");
            choice("startup","Default Screen at Boot","/api/cluster-start-mode","",
                "Only enabled displays are listed; none enabled uses OEM map",
                new String[]{"last","map","turncard","tbt","telemetry1","telemetry2"},
                new String[]{"Last","AA/CP Map","AA/CP Direction Card","Germanium Turn By Turn",
                    "Performance / Lap Times","Performance / TBT"});
        end();
        begin("controls", "Controls");
            toggle("diamondClick","Diamond button click","/api/diamond-click","",
                "Applies live");
            toggle("invert", "Invert projection press / hold", "/api/projectionkeys", "",
                "PHONE, MEDIA, NAV: short Porsche / hold projection");
            menu("wheel", "Steering-wheel buttons");
            menu("appearance","Home-screen background");
        end();
        begin("wheel", "Steering-wheel buttons");
        // Parallel arrays: keys[i] labels button code codes[i], giving menu and page ids such as
        // "key51".
        String[] keys = {"Mute","Diamond","Call","Hang-up","Voice"};
        int[] codes = {21,51,58,59,18};
        for(int i=0;i<codes.length;i++) menu("key" + codes[i], keys[i]);
        end();
        // Builds one page per button, with a choice for each action slot and a hold-time number.
        for(int i=0;i<codes.length;i++) {
            begin("key" + codes[i], keys[i]);
                String[] actionLabels = {"Press","Hold","Press during projection","Hold during projection"};
                // Slot numbers go into the field, and actionLabels[j] labels slots[j]. For example,
                // code 51 with slot 2 gives id "key51_2" and field "key:51:2". Slot 3 is left for
                // the hold-time item.
                int[] slots = {1,2,4,5};
                for(int j=0;j<slots.length;j++) {
                    // v and n are rebuilt on each pass, so trimming them for a hold slot never
                    // carries over to the next slot.
                    String[] v = {"-2","-1","915","910","913","14","13","911","912","900","901","21"};
                    String[] n = {"Factory action","None","Source-aware pause / mute","Projection play / pause",
                        "Projection voice assistant","Next track","Previous track","Next (AA direct)",
                        "Previous (AA direct)","Next cluster screen","Previous cluster screen","Stock mute"};
                    // Hold slots offer no "Factory action" entry
                    if(slots[j]==2||slots[j]==5) {
                        // Drops index 0 from both arrays together so they stay aligned: 12 entries
                        // become 11, starting at "-1" / "None".
                        String[] v2=new String[v.length-1], n2=new String[n.length-1];
                        System.arraycopy(v,1,v2,0,v2.length); System.arraycopy(n,1,n2,0,n2.length); v=v2; n=n2;
                    }
                    choice("key"+codes[i]+"_"+slots[j], actionLabels[j], KEYS, "key:"+codes[i]+":"+slots[j],
                        "Applies live; hold time is preserved", v, n);
                }
                // Shares the key-map endpoint and uses slot 3 of the same button, limited to 0 to
                // 3000.
                add(new Item("hold" + codes[i], "Hold time (ms; 0 = off)", NUMBER, KEYS,
                    "key:" + codes[i] + ":3", "Applies live", null, null, 0, 3000));
            end();
        }
        begin("appearance","Home-screen background");
            // Read-only. Shows the "active" field of the background endpoint.
            info("background","Current background","/api/hmi-background","active","Stock or custom");
            menu("images","Choose image from SD card");
            // ACTION item with an empty field, so it carries only the endpoint to call.
            action("bgrevert","Restore factory background","/api/hmi-background/revert","",
                "Restores the image and restarts the head unit");
        end();
        begin("images", "Choose background");
            // The endpoint is empty, so this row serves only to display its label and hint.
            info("imagehint","Copy prepared images to SD","","",
                "Germanium/Backgrounds: baseline JPEG, 800 x 480");
        end();
        begin("about","About Germanium");
            menu("installation", "Version and updates");
            menu("authorization", "Registration");
        end();
        begin("installation","Version and updates");
            info("installed","Installed version","/api/deploy-product-status","installed_version","Germanium version");
            info("available","Available version","/api/deploy-product-status","available_version","Check for updates first");
            info("updateState","Update status","/api/deploy-product-status","state","Installer progress");
            info("updateDetail","Detail","/api/deploy-product-status","detail","Installer progress");
            info("updateBytes","Downloaded bytes","/api/deploy-product-status","bytes_done","Installer progress");
            action("checkupdate","Check for updates","/api/deploy-product-check","","Checks the Germanium server");
            action("installupdate","Download, install and restart","/api/deploy-product-download","","Installs the signed Germanium update and restarts");
            action("finishupdate","Restart after installation","/api/deploy-product-reboot","","Available when installation is ready to reboot");
        end();
        begin("authorization","Registration");
            info("claim","Claim code","/api/deploy-status","claim_code","Use this code to identify the head unit");
            info("auth","Authorization","/api/deploy-status","local_authorization","Current registration");
            info("bootAuth","This boot","/api/deploy-status","boot_authorization","Enabled only after an authorized boot");
            info("server","Germanium server","/api/deploy-status","connection","Connect the HU to Wi-Fi for server access");
            info("vin","VIN","/api/deploy-status","vin","Vehicle identity");
            info("support","Support ID","/api/deploy-status","support_id","Head-unit identity");
        end();
    }

    /**
     * Replaces the row list without saving it, so a begin with no matching end discards the
     * previous page's rows.
     */
    private static void begin(String i, String t) { id=i; title=t; rows=new java.util.Vector(); }
    /**
     * Adds without checking for an existing id. See the pages field for what duplicates do.
     */
    private static void end() { pages.addElement(new Page(id,title,rows)); }
    private static void add(Item i) { rows.addElement(i); }
    /**
     * A MENU item stores its own id as the field, and that id is the page it links to.
     */
    private static void menu(String id,String label){ add(new Item(id,label,MENU,"",id,"",null,null,0,0)); }
    private static void toggle(String id,String label,String e,String f,String h){ add(new Item(id,label,TOGGLE,e,f,h,null,null,0,0)); }
    /**
     * Calls begin and end itself, so it must run outside any other page's begin and end. Otherwise
     * that page's rows are replaced and lost.
     */
    private static void clusterItem(String suffix, String label) {
        String e = "/api/cluster-item-" + suffix;
        begin("cl"+suffix, label);
            toggle("enable","Enable",e,"enable","");
            toggle("ring","Show distance to turn ring",e,"ring","");
            toggle("shift","Show shift light",e,"shift","");
            // Only the map page gets the extra temperature choice, which uses a separate endpoint.
            if(suffix.equals("map")) choice("temperatures","Temperature display","/api/map-temperatures","",
                "Applies live", new String[]{"off","warnings","always"},
                new String[]{"Off","Hot/cold only","Always"});
        end();
    }
    /**
     * "last" always passes. Every other key maps to one bit: map 1, tbt 2, telemetry1 4,
     * telemetry2 8, turncard 16. An unknown key gets bit 0 and always fails, and a negative mask
     * rejects everything except "last". For example, mask 5 allows map and telemetry1 but not tbt.
     */
    public static boolean bootChoiceAllowed(String key, int mask) {
        if(key.equals("last")) return true;
        int bit = key.equals("map")?1 : key.equals("turncard")?16 : key.equals("tbt")?2 :
            key.equals("telemetry1")?4 : key.equals("telemetry2")?8 : 0;
        return mask >= 0 && (mask & bit) != 0;
    }
    private static void bit(String id,String label,int bit){ add(new Item(id,label,BIT,"/api/cluster-screens","bit:"+bit,"Keep at least one screen enabled",null,null,0,0)); }
    private static void choice(String id,String label,String e,String f,String h,String[] v,String[] n){ add(new Item(id,label,CHOICE,e,f,h,v,n,0,0)); }
    /**
     * The field is the item id itself, and the hint is fixed.
     */
    private static void number(String id,String label,String e,int min,int max){ add(new Item(id,label,NUMBER,e,id,"Reconnect Android Auto to apply",null,null,min,max)); }
    private static void info(String id,String label,String e,String f,String h){ add(new Item(id,label,INFO,e,f,h,null,null,0,0)); }
    private static void action(String id,String label,String e,String f,String h){ add(new Item(id,label,ACTION,e,f,h,null,null,0,0)); }
    /**
     * Linear search. An unknown id throws IllegalArgumentException with the id as the message,
     * rather than returning null.
     */
    public static Page page(String id) {
        for(int i=0;i<pages.size();i++){ Page p=(Page)pages.elementAt(i); if(p.id.equals(id)) return p; }
        throw new IllegalArgumentException(id);
    }
    /**
     * A new array each call. The Page objects inside it are shared.
     */
    public static Page[] all() { Page[] out=new Page[pages.size()]; pages.copyInto(out); return out; }
}
