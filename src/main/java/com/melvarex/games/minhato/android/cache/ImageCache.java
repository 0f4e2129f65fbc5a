/*
 * A two-level bitmap cache keyed by strings: an in-memory LRU whose size is counted in bitmap
 * bytes, backed by a disk LRU whose file keys are hex MD5 hashes of the caller's key. Lookups try
 * memory first, then decode from disk and copy any disk hit into memory. All disk access goes
 * through one static lock shared by every instance. Disk reads and removes wait on that lock until
 * initDiskCache has run once and cleared the starting flag. That happens in the constructor only
 * when initOnCreate is set, which it is not by default, so callers must invoke initDiskCache
 * themselves.
 */
package com.melvarex.games.minhato.android.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.StatFs;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageCache implements com.melvarex.games.minhato.android.ImageCache {
	
	/**
	 * Guards diskCache and diskCacheStarting; initDiskCache calls notifyAll on it to wake threads
	 * waiting for the disk cache to open.
	 */
	private static final Object 	DISK_CACHE_LOCK = new Object();
	private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = CompressFormat.PNG;

	public static class CacheParams {
		public File 				diskCacheDir;
		/**
		 * Sizes are in bytes, because the memory cache's sizeOf returns bitmap byte counts: 5 ×
		 * 1024 × 1024 = 5,242,880 bytes here, and 52,428,800 for the disk cache.
		 */
		public int 					memoryCacheSize = 1024 * 1024 * 5;
		public int 					diskCacheSize = 1024 * 1024 * 50;
		public boolean 				initOnCreate = false;
		public boolean				clearOnStart = false;
		public boolean	 			memoryCacheEnabled = true;
		public boolean 				diskCacheEnabled = true;
		public CompressFormat 		compressFormat = DEFAULT_COMPRESS_FORMAT;
		public int 					compressQuality = 100;
		
		public CacheParams (Context context, String uniqueName) {
			diskCacheDir = getCacheFile(context, uniqueName);
		}
	}
	private LruCache<String, Bitmap> 	memoryCache;
	private com.jakewharton.disklrucache.DiskLruCache 				diskCache;
	private Resources 			resources;
	private CacheParams 		params;
	/**
	 * Starts true so disk reads and removes block until initDiskCache sets it false, whether or
	 * not a disk cache actually opened.
	 */
	private boolean 			diskCacheStarting = true;
	
	
	public ImageCache (Context context, String uniqueName) {
		initialize (new CacheParams (context, uniqueName));
		resources = context.getResources();
	}
	
	/**
	 * Bytes held by the pixel data, e.g. a 100×50 ARGB_8888 bitmap has 400 row bytes × 50 rows =
	 * 20,000.
	 */
	public static int getBitmapSize(Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	public static long getUsableSpace(File path) {
		StatFs			stats = new StatFs(path.getPath());
		
		// The cast to long comes before the multiply so large volumes do not overflow int:
		// 4096-byte blocks × 1,000,000 free blocks = 4,096,000,000, beyond int's range.
		return (long) stats.getBlockSize () * stats.getAvailableBlocks();
	}
		
	public static File getExternalCacheDir (Context context) {
		return CacheUtils.getExternalCacheDir (context);
	}
	
	public static File getCacheFile (Context context, String uniqueName) {
		// Uses the external cache when storage is mounted, otherwise the internal one; uniqueName
		// becomes a subdirectory of it.
		String		cachePath = CacheUtils.isExternalStorageMounted() ? getExternalCacheDir (context).getPath() : context.getCacheDir().getPath();
		
		return new File (cachePath + File.separator + uniqueName); 
	}
	
	private static String bytesToHexString (byte[] bytes) {
		StringBuilder	builder = new StringBuilder();
		
		for (byte b : bytes) {
			// Masking with 0xFF treats the byte as unsigned, and a single digit gets a leading
			// zero, so byte -1 gives "ff" and 10 gives "0a"; a 16-byte MD5 digest yields 32
			// characters.
			String hex = Integer.toHexString (0xFF & b);
			if (hex.length() == 1)
				builder.append ('0');
			builder.append(hex);
		}
		
		return builder.toString();
	}
	
	private void initialize (CacheParams cacheParams) {
		params = cacheParams;
		
		if (params.memoryCacheEnabled) {
			// Overriding sizeOf makes the capacity a byte budget rather than an entry count.
			memoryCache = new LruCache<String, Bitmap> (params.memoryCacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return getBitmapSize (bitmap);
				}
			};
		}
		
		if (cacheParams.initOnCreate)
			initDiskCache();				
	}
	
    /**
     * Hashes the key's default-charset bytes with MD5 to get a fixed-length hex name for the disk
     * cache; if MD5 is unavailable, the decimal hashCode is used instead, which can start with
     * '-'.
     */
    public static String hashKeyForDisk (String key) {
        String cacheKey;
        
        try {
            final MessageDigest digest = MessageDigest.getInstance ("MD5");
            digest.update (key.getBytes());
            cacheKey = bytesToHexString (digest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String .valueOf (key.hashCode());
        }
        
        return cacheKey;
    }

	
	public void initDiskCache() {
		synchronized (DISK_CACHE_LOCK) {
			// Opens only when no disk cache exists or the previous one was closed, so repeated
			// calls just re-signal waiters.
			if (diskCache == null || diskCache.isClosed()) {
				File 		dir = params.diskCacheDir;
				
				if (params.diskCacheEnabled && dir != null) {
					if (!dir.exists())
						dir.mkdirs();
					
					// The disk cache is opened only if free space exceeds the configured size;
					// otherwise diskCache stays null and the disk steps elsewhere are skipped.
					if (getUsableSpace (dir) > params.diskCacheSize) {						
						try {
							// App version 1, one value per entry, and diskCacheSize as the byte
							// limit; value index 0 is the only one read and written.
							diskCache = com.jakewharton.disklrucache.DiskLruCache.open (dir, 1, 1, params.diskCacheSize);
						} catch (final IOException e) {
							// Clearing the directory makes later calls skip opening instead of
							// retrying.
							params.diskCacheDir = null;
							Log.e ("ImageCache", "initDiskCache - " + e);					
						}					
					}				
				}
			}
			
			// Runs whether or not opening succeeded, so waiting readers are released either way.
			diskCacheStarting = false;
			DISK_CACHE_LOCK.notifyAll();
		}
	}
	

	/**
	 * Removing first matters because addBitmapToCache keeps an existing memory or disk entry, so
	 * without it a new bitmap would not replace the old one.
	 */
	@Override
	public void put (String key, Bitmap bitmap) {
		//	save to disk	
		remove (key);
		
		addBitmapToCache (key, bitmap);
	}
	
	@Override
	public boolean contains (String key) {
		// A disk hit is decoded and copied into memory as a side effect, so a following get need
		// not decode again.
		boolean 	hasKey = getBitmapFromMemoryCache(key) != null;
		
		if (!hasKey) {
			Bitmap 		bitmap = getBitmapFromDiskCache (key);
			
			if (bitmap != null) {
				if (memoryCache != null)
					memoryCache.put (key, bitmap);
				hasKey = true;
			}	
		}
		
		return hasKey;
	}
	
	@Override
	public void remove (String key) {
		if (key != null) {
			String			cacheKey = hashKeyForDisk (key);
		
			synchronized (DISK_CACHE_LOCK) {
				// Loops to recheck the flag after any wakeup; an interrupt is swallowed and the
				// wait resumes.
				while (diskCacheStarting) {
					try {
						DISK_CACHE_LOCK.wait();
					} catch (InterruptedException e) {
					}
				}
				
				if (diskCache != null) {
					try {
						diskCache.remove (cacheKey);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			memoryCache.remove (key);	
		}
	}
	
	/**
	 * Adds a bitmap to both memory and disk cache.
	 * @param key Unique identifier for the bitmap to store
	 * @param bitmap The bitmap to store
	 */
	public void addBitmapToCache (String key, Bitmap bitmap) {
		
		// Null keys or bitmaps are ignored, and an existing memory entry for the key is left
		// unchanged.
		if ((key != null) && (bitmap != null)) {
			//	add to memory cache
			if ((memoryCache != null) && (memoryCache.get (key) == null))
				memoryCache.put (key, bitmap);
			
			// Unlike the read path, this does not wait for startup; if the disk cache is not open
			// yet, only memory is updated.
			synchronized (DISK_CACHE_LOCK) {
				if (diskCache != null) {
					String				cacheKey = hashKeyForDisk (key);
					com.jakewharton.disklrucache.DiskLruCache.Snapshot	snapshot = null;
					com.jakewharton.disklrucache.DiskLruCache.Editor	editor = null;
					OutputStream		out = null;
					
					try {						
						snapshot = diskCache.get (cacheKey);
						if (snapshot == null) {
							editor = diskCache.edit (cacheKey);
							if (editor != null) {
								out = editor.newOutputStream (0);
								boolean		compressed = bitmap.compress (params.compressFormat, params.compressQuality, out);
								// The entry is committed before the compression result is checked,
								// so a failed compress is undone by removing the committed entry.
								editor.commit();
								out.close();
								if (!compressed) {
									diskCache.remove (cacheKey);
								}
							}
						} else {
							//	already stored on disk
							snapshot.getInputStream (0).close();
						}
					} catch (IOException e) {
						Log.w ("ImageCache", e);
					} catch (Exception e) {
						Log.w ("ImageCache", e);
					} finally {
						// Closes the stream again when an exception skipped the earlier close.
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}								
		}
	}
		
	@Override
	public Bitmap get (String key) {
		// On a miss in memory, a bitmap decoded from disk is stored in memory before being
		// returned.
		Bitmap	cachedBitmap = getBitmapFromMemoryCache (key);
		
		if (cachedBitmap == null) {
			cachedBitmap = getBitmapFromDiskCache (key);
			if (cachedBitmap != null)
				memoryCache.put (key, cachedBitmap);
		}
			
		return cachedBitmap;
	}
	
	public Bitmap getBitmapFromDiskCache (String key) {
		// Returns null on a disk miss, an I/O error, or when no disk cache opened; decoding runs
		// while the static lock is held.
		String				cacheKey = hashKeyForDisk (key);
		com.jakewharton.disklrucache.DiskLruCache.Snapshot 	snapshot = null;
		InputStream 		inputStream = null;
		
		synchronized (DISK_CACHE_LOCK) {
			while (diskCacheStarting) {
				try {
					DISK_CACHE_LOCK.wait();
				} catch (InterruptedException e) {
				}
			}
			
			if (diskCache != null) {
				try {
					snapshot = diskCache.get (cacheKey);
					if (snapshot != null) {
						inputStream = snapshot.getInputStream (0);
						if (inputStream != null) {
							// Returning inside the try still runs the finally, so the stream is
							// closed after decoding.
							return BitmapFactory.decodeStream (inputStream);
						}
					}
				} catch (IOException e) {
					Log.e ("ImageCache", "getBitmapFromDiskCache - " + e);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		return null;
	}
	
	public Bitmap getBitmapFromMemoryCache (String key) {
		// Null covers both a miss and a disabled memory cache.
		Bitmap		bitmap = null;
		
		if (memoryCache != null) {
			bitmap = memoryCache.get (key);
			if (bitmap != null)
				return bitmap;
		}
		
		return null;
	}
}
