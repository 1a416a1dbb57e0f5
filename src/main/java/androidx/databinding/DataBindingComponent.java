package androidx.databinding;

/**
 * The app's binding component, as the data-binding compiler would generate it: no binding
 * adapter needs an instance, so it declares nothing.
 */
public interface DataBindingComponent {
}
