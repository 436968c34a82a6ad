package androidx.databinding;

/**
 * The build tool generates this interface with a getter per binding adapter; this app has none.
 */
public interface DataBindingComponent {
}
