/*
 * Acts as a no-argument factory: the classId set at construction picks which object every call to
 * invoke returns. The results range from a size-capped image disk cache, a random number and HTTP
 * clients to empty collections and kotlinx.serialization serializers and descriptors. Nothing is
 * stored between calls, so one instance can be invoked repeatedly.
 */
package coil3.disk

import android.os.StatFs
import coil3.annotation.InternalCoilApi
import coil3.network.CacheStrategy
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.network.okhttp.asNetworkClient
import coil3.util.DecoderServiceLoaderTarget
import io.ktor.util.Attributes
import io.ktor.util.date.Month
import io.ktor.util.date.WeekDay
import java.util.ServiceConfigurationError
import kotlin.random.Random
import kotlin.reflect.KClass
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.builtins.ArraySerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer
import okhttp3.OkHttpClient
import okio.FileSystem
import org.slf4j.LoggerFactory
import uk.dalletec.innertube.models.BrowseEndpoint
import uk.dalletec.innertube.models.Button
import uk.dalletec.innertube.models.Continuation
import uk.dalletec.innertube.models.DefaultServiceEndpoint
import uk.dalletec.innertube.models.Endpoint
import uk.dalletec.innertube.models.FeedbackEndpoint
import uk.dalletec.innertube.models.GridRenderer
import uk.dalletec.innertube.models.Menu
import uk.dalletec.innertube.models.MusicCardShelfRenderer
import uk.dalletec.innertube.models.QueueAddEndpoint
import uk.dalletec.innertube.models.SearchEndpoint
import uk.dalletec.innertube.models.ShareEntityEndpoint
import uk.dalletec.innertube.models.ToggledServiceEndpoint
import uk.dalletec.innertube.models.UrlEndpoint
import uk.dalletec.innertube.models.WatchEndpoint

@OptIn(InternalSerializationApi::class, InternalCoilApi::class)
class BundledFactory(val classId: Int) : () -> Any? {
  /**
   * Discards the serializer argument and fixes classId at 15, so invoke yields the descriptor of
   * the Unit object.
   */
  constructor(serializer: KSerializer<Unit>) : this(15)
  
  // Each classId selects one of the bundled factory lambdas.
  override fun invoke(): Any? {
    return when(classId) {
      0 -> {
        return run { 
          val fileSystem = FileSystem.SYSTEM
          // Every call of this case points at the same fixed subdirectory of the system temp
          // directory.
          val path = FileSystem.SYSTEM_TEMPORARY_DIRECTORY.resolve("coil3_disk_cache")
          var maxSize: Long = 10L * 1024 * 1024 // 10 MB
          try {
            val directory = path.toFile()
            // The result of mkdir is ignored, so a directory that already exists is fine; if
            // StatFs then throws, the 10 MB default stays.
            directory.mkdir()
            val stat = StatFs(directory.absolutePath)
            // Takes 2% of the volume's total size, not its free space, then clamps it. A 64 GiB
            // volume gives about 1.28 GiB, which is cut to 250 MB, while a 100 MB volume gives 2
            // MB, which is raised to 10 MB.
            val size = 0.02 * (stat.blockCountLong * stat.blockSizeLong)
            maxSize = size.toLong().coerceIn(10L * 1024 * 1024, 250L * 1024 * 1024)
          } catch (ignored: Exception) {}
          DiskCache.Builder()
            .maxSizeBytes(maxSize)
            .fileSystem(fileSystem)
            .directory(path)
            .build()
        }
      }
      1 -> {
        return run { 
          // nextInt(n) never returns n, so the largest result is 2147418111 + 65536, exactly
          // Int.MAX_VALUE, and the sum cannot overflow.
          Random.nextInt(2147418112) + 65536 // 65536 up to Int.MAX_VALUE
        }
      }
      2 -> {
        return run { 
          CacheStrategy.DEFAULT
        }
      }
      3 -> {
        return run { 
          OkHttpClient().asNetworkClient()
        }
      }
      4 -> {
        return run { 
          (try {
            // Any throwable from building the list is rethrown as ServiceConfigurationError
            // carrying the original message and cause. The iterator is then drained into a list
            // holding the one fetcher factory.
            listOf(OkHttpNetworkFetcherFactory()).iterator()
          } catch (e: Throwable) {
            throw ServiceConfigurationError(e.message, e)
          }).asSequence().toList()
        }
      }
      5 -> {
        return run { 
          (try {
            // Same wrapping as case 4, but the list is empty, so callers receive no decoder
            // targets.
            emptyList<DecoderServiceLoaderTarget>().iterator()
          } catch (e: Throwable) {
            throw ServiceConfigurationError(e.message, e)
          }).asSequence().toList()
        }
      }
      6 -> {
        // concurrent = true backs the attributes with a concurrent map, so several threads may use
        // them at once.
        return Attributes(concurrent = true)
      }
      7 -> {
        return OkHttpClient.Builder().build()
      }
      8 -> {
        return LoggerFactory.getLogger("io.ktor.client.plugins.SaveBody")
      }
      9 -> {
        return Unit
      }
      10 -> {
        return LinkedHashMap<Any, Any>()
      }
      11 -> {
        return ArrayList<Any>()
      }
      // Returns a new, empty list just like case 11; the two differ only in classId.
      12 -> {
        return ArrayList<Any>()
      }
      13 -> {
        return serializer<WeekDay>()
      }
      14 -> {
        return serializer<Month>()
      }
      15 -> {
        // Builds an OBJECT-kind descriptor with no elements and no annotations, whose serial name
        // is "kotlin.Unit".
        return buildSerialDescriptor("kotlin.Unit", StructureKind.OBJECT) {
          annotations = emptyList()
        }
      }
      16 -> {
        return JsonPrimitive.serializer().descriptor
      }
      17 -> {
        return JsonNull.serializer().descriptor
      }
      18 -> {
        return PrimitiveSerialDescriptor("kotlinx.serialization.json.JsonLiteral", PrimitiveKind.STRING)
      }
      19 -> {
        return JsonObject.serializer().descriptor
      }
      20 -> {
        return JsonArray.serializer().descriptor
      }
      21 -> {
        return ArraySerializer(String::class, String.serializer())
      }
      22 -> {
        return SetSerializer(String.serializer())
      }
      23 -> {
        // Subclasses and serializers are paired by position, so the two arrays must have equal
        // length and the same order. A new Endpoint subtype needs an entry in both arrays.
        return SealedClassSerializer<Endpoint>(
          "uk.dalletec.innertube.models.Endpoint",
          Endpoint::class,
          arrayOf<KClass<out Endpoint>>(BrowseEndpoint::class, DefaultServiceEndpoint::class, DefaultServiceEndpoint.SubscribeEndpoint::class, FeedbackEndpoint::class, QueueAddEndpoint::class, SearchEndpoint::class, ShareEntityEndpoint::class, ToggledServiceEndpoint::class, UrlEndpoint::class, WatchEndpoint::class),
          arrayOf<KSerializer<out Endpoint>>(BrowseEndpoint.serializer(), DefaultServiceEndpoint.serializer(), DefaultServiceEndpoint.SubscribeEndpoint.serializer(), FeedbackEndpoint.serializer(), QueueAddEndpoint.serializer(), SearchEndpoint.serializer(), ShareEntityEndpoint.serializer(), ToggledServiceEndpoint.serializer(), UrlEndpoint.serializer(), WatchEndpoint.serializer()),
        )
      }
      24 -> {
        return SetSerializer(GridRenderer.Item.serializer())
      }
      25 -> {
        return SetSerializer(Continuation.serializer())
      }
      26 -> {
        return SetSerializer(Menu.MenuRenderer.Item.serializer())
      }
      27 -> {
        return SetSerializer(Menu.MenuRenderer.TopLevelButton.serializer())
      }
      28 -> {
        return SetSerializer(MusicCardShelfRenderer.Content.serializer())
      }
      else -> {
        return SetSerializer(Button.serializer())
      }
    }
  }
}
