package androidx.fragment;

/**
 * Resource ids whose values must match the packaged resource table.
 */
public final class R$id {

   public static final int fragment_container_view_tag = 2131296515;
   public static final int special_effects_controller_view_tag = 2131296725;
   public static final int visible_removing_fragment_view_tag = 2131296824;

   /**
    * Holds constants only, so instances are never created.
    */
   private R$id() {}
}
