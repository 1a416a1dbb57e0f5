package androidx.databinding;

/**
 * The app's data-binding mapper, as the data-binding compiler would generate it: it merges the
 * mappers of the modules that have binding layouts.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new pl.bralelix.onvifcamera.DataBinderMapperImpl());
    }
}
