#!/usr/bin/env python3
"""Stand-in for the network content that the playlists in src/main/res/values/tracks.xml name.

On 127.0.0.1 only, at the port given (default 8080, where the app's base URL setting points):
- the files under stubs/server/files (remote audio files, remote .m3u playlists);
- a live stream at /stream and under /stream/: the MP3 files of files/media, one after another,
  sent at their own bit rate for as long as the listener stays;
- the station's status page, any path ending in /7.html, in the SHOUTcast v1 form
  "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title",
  counted from the listeners of the stream.

Usage: python3 stubs/server/serve.py [port]
"""
import functools
import http.server
import os
import sys
import threading
import time

FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'files')
MEDIA = os.path.join(FILES, 'media')
MAX_LISTENERS = 32
BITRATES = [0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320]


def read_track(path):
    """The ID3v2 text tags of an MP3 file, its audio frames and their bit rate (kbit/s)."""
    data = open(path, 'rb').read()
    tags, start = {}, 0
    if data[:3] == b'ID3':
        start = 10 + ((data[6] << 21) | (data[7] << 14) | (data[8] << 7) | data[9])
        pos = 10
        while pos + 10 <= start:
            size = int.from_bytes(data[pos + 4:pos + 8], 'big')
            if size == 0:
                break
            tags[data[pos:pos + 4].decode('latin-1')] = data[pos + 11:pos + 10 + size].decode('latin-1')
            pos += 10 + size
    return tags, data[start:], BITRATES[data[start + 2] >> 4]


class Station:
    def __init__(self):
        self.lock = threading.Lock()
        self.listeners = []
        self.peak = 0
        self.addresses = set()
        self.song = ''
        self.bitrate = 0

    def join(self, address):
        with self.lock:
            self.listeners.append(address)
            self.addresses.add(address)
            self.peak = max(self.peak, len(self.listeners))

    def leave(self, address):
        with self.lock:
            self.listeners.remove(address)
            if address not in self.listeners:
                self.addresses.discard(address)

    def status(self):
        with self.lock:
            if not self.song:
                tags, _, self.bitrate = read_track(os.path.join(MEDIA, sorted(os.listdir(MEDIA))[0]))
                self.song = ' - '.join(filter(None, (tags.get('TPE1'), tags.get('TIT2'))))
            return '%d,1,%d,%d,%d,%d,%s' % (len(self.listeners), self.peak, MAX_LISTENERS,
                                             len(self.addresses), self.bitrate, self.song)


class Handler(http.server.SimpleHTTPRequestHandler):
    station = Station()

    def do_GET(self):
        path = self.path.split('?')[0]
        if path.endswith('/7.html'):
            body = ('<html><body>%s</body></html>' % self.station.status()).encode('latin-1')
            self.send_response(200)
            self.send_header('Content-Type', 'text/html')
            self.send_header('Content-Length', str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        elif path == '/stream' or path.startswith('/stream/'):
            self.stream()
        else:
            super().do_GET()

    def stream(self):
        self.send_response(200)
        self.send_header('Content-Type', 'audio/mpeg')
        self.send_header('icy-name', 'nanonano radio')
        self.end_headers()
        address = self.client_address[0]
        self.station.join(address)
        try:
            while True:
                for name in sorted(os.listdir(MEDIA)):
                    tags, frames, bitrate = read_track(os.path.join(MEDIA, name))
                    with self.station.lock:
                        self.station.song = ' - '.join(filter(None, (tags.get('TPE1'), tags.get('TIT2'))))
                        self.station.bitrate = bitrate
                    second = bitrate * 125
                    for at in range(0, len(frames), second):
                        chunk = frames[at:at + second]
                        self.wfile.write(chunk)
                        self.wfile.flush()
                        time.sleep(len(chunk) / second)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            self.station.leave(address)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    handler = functools.partial(Handler, directory=FILES)
    server = http.server.ThreadingHTTPServer(('127.0.0.1', port), handler)
    print('serving %s on http://127.0.0.1:%d/' % (FILES, port))
    server.serve_forever()
